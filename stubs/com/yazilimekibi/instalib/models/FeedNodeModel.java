// Stands in for the com.yazilimekibi.instalib library: a post or story media item.
package com.yazilimekibi.instalib.models;

public class FeedNodeModel {
    private String id, __typename, sourceUrl, thumbnailUrl, userName, userProfilePicture, fullName, shortcode;
    private boolean video;
    private Long userId;
    private int likeCount, commentCount;

    public String getId() { return id; }
    public void setId(String v) { id = v; }
    public String get__typename() { return __typename; }
    public void set__typename(String v) { __typename = v; }
    public String getSourceUrl() { return sourceUrl; }
    public void setSourceUrl(String v) { sourceUrl = v; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String v) { thumbnailUrl = v; }
    public boolean isVideo() { return video; }
    public void setVideo(boolean v) { video = v; }
    public Long getUserId() { return userId; }
    public void setUserId(Long v) { userId = v; }
    public String getUserName() { return userName; }
    public void setUserName(String v) { userName = v; }
    public String getUserProfilePicture() { return userProfilePicture; }
    public void setUserProfilePicture(String v) { userProfilePicture = v; }
    public String getFullName() { return fullName; }
    public void setFullName(String v) { fullName = v; }
    public String getShortcode() { return shortcode; }
    public void setShortcode(String v) { shortcode = v; }
    public int getLikeCount() { return likeCount; }
    public void setLikeCount(int v) { likeCount = v; }
    public int getCommentCount() { return commentCount; }
    public void setCommentCount(int v) { commentCount = v; }
}
