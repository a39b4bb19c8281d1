package com.jalvinor.banner.bean;

/**
 * Base of the banner's slides, with the tags that tell their kinds apart.
 */
public abstract class ShowView implements SubView {

    public static final String IMAGE = "image";
    public static final String VIDEO = "video";

    /**
     * Called when the banner leaves the slide; true when the slide had something to stop.
     */
    @Override
    public boolean onShowFinish() {
        return false;
    }
}
