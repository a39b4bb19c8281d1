package com.jalvinor.banner.net;

/**
 * One download: the URL, and the folder and file name that it is saved under.
 */
public class HttpParam {

    private String url;
    private String savePath;
    private String fileName;

    public HttpParam(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
