// Stands in for the Firebase ktx entry object.
package com.google.firebase.ktx

object Firebase
