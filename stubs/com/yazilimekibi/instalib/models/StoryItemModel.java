// Stands in for the com.yazilimekibi.instalib library: one story item.
package com.yazilimekibi.instalib.models;

import java.util.List;

public class StoryItemModel {
    private Long pk;
    private Integer media_type;
    private ImageVersions image_versions2;
    private List<Candidate> video_versions;
    private Double video_duration;
    private User user;

    public Long getPk() { return pk; }
    public void setPk(Long v) { pk = v; }
    public Integer getMedia_type() { return media_type; }
    public void setMedia_type(Integer v) { media_type = v; }
    public ImageVersions getImage_versions2() { return image_versions2; }
    public void setImage_versions2(ImageVersions v) { image_versions2 = v; }
    public List<Candidate> getVideo_versions() { return video_versions; }
    public void setVideo_versions(List<Candidate> v) { video_versions = v; }
    public Double getVideo_duration() { return video_duration; }
    public void setVideo_duration(Double v) { video_duration = v; }
    public User getUser() { return user; }
    public void setUser(User v) { user = v; }

    public static class ImageVersions {
        private List<Candidate> candidates;
        public List<Candidate> getCandidates() { return candidates; }
        public void setCandidates(List<Candidate> v) { candidates = v; }
    }

    public static class Candidate {
        private String url;
        public String getUrl() { return url; }
        public void setUrl(String v) { url = v; }
    }

    public static class User {
        private Long pk;
        private String username, profile_pic_url, full_name;
        public Long getPk() { return pk; }
        public void setPk(Long v) { pk = v; }
        public String getUsername() { return username; }
        public void setUsername(String v) { username = v; }
        public String getProfile_pic_url() { return profile_pic_url; }
        public void setProfile_pic_url(String v) { profile_pic_url = v; }
        public String getFull_name() { return full_name; }
        public void setFull_name(String v) { full_name = v; }
    }
}
