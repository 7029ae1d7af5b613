#!/bin/bash
# Unpacks the AARs into target/aar-classes and runs aapt on app + AAR res (see BUILD.md).
set -e
cd "$(dirname "$0")/.."
T=target P=com.pririrex.profilimebakanlar G=target/generated-sources/r
rm -rf $T/res $G; mkdir -p $T/res $T/aar-x $T/aar-classes $G; cp -r src/main/res $T/res/app
S=(-S $T/res/app) X=
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $a .aar)
  if [ ! -d $d ]; then
    unzip -qo $a -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/aar-classes; done
    [ -d $d/res ] && find $d/res -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"/d' {} +
  fi
  [ -d $d/res ] && S+=(-S $d/res)
  [ -s $d/R.txt ] && X+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
A=$T/res/app N=
if [ -d $A/navigation ]; then mkdir -p $A/xml; N=$(ls $A/navigation); mv $A/navigation/* $A/xml; rmdir $A/navigation; fi
find $A -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g; s#@navigation/#@xml/#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package $P --extra-packages ${X#:} -J $G -F $T/app-res.apk
perl -0pi -e 'if(s/(ColorStateListItem = \{\s*)((?:0x0101\w+,\s*)*)/$1$2 0x01010647, /){$k=()=$2=~/0x/g;
  s/(ColorStateListItem_\w+ = )(\d+)/$1.($2<$k?$2:$2+1)/ge; s/(ColorStateListItem = [^}]*\};)/$1\npublic static final int ColorStateListItem_android_lStar=$k;/}' \
  $(grep -rl 'ColorStateListItem = ' $G)
R=$G/${P//.//}/R.java V=
for n in $N; do V+="public static final $(sed -n '/class xml /,/}/p' $R | grep -o "int ${n%.xml}=0x\w*");"; done
[ -z "$N" ] || perl -0pi -e "s/\}\s*\z/public static final class navigation {$V}\n}\n/" $R
