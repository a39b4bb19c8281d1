package com.jalvinor.banner.net;

import java.io.File;

/**
 * Answers of one download, called on the thread that runs it.
 */
public interface HttpCallback {

    /**
     * Bytes read so far, and the whole length (-1 when the server does not say).
     */
    void progress(float current, float total);

    void success(File file);

    void failed(String reason);
}
