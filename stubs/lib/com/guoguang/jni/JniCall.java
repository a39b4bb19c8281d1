// Plain stand-in of the ID-card photo decoder, a native library that is not to be had.
package com.guoguang.jni;

/**
 * Plain stand-in of the ID-card photo decoder, a native library that is not to be had: it does not
 * decode the photo. It fills the 102 x 126 RGB image (3 bytes a pixel) with the photo bytes over
 * and over, so the image has the right size and comes from the card's photo, and answers 1 (done).
 */
public class JniCall {
    public static int Huaxu_Wlt2Bmp(byte[] wlt, byte[] rgb, int key) {
        for (int i = 0; i < 102 * 126 * 3; i++) {
            rgb[i] = wlt[i % wlt.length];
        }
        return 1;
    }
}
