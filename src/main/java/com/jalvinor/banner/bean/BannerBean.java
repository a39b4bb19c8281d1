package com.jalvinor.banner.bean;

/**
 * One entry of the banner's "data": its type ("image" or "video") and the URL of its media.
 */
public class BannerBean {

    private String type;
    private String url;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
