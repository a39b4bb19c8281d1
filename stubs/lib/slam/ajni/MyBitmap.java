// Small working replacement of the photo library's bitmap helper, which is not to be had.
package slam.ajni;

import android.graphics.Bitmap;

/**
 * Small working replacement of the photo library's bitmap helper (not to be had): turns the
 * decoder's RGB bytes (3 a pixel, row by row) into an ARGB_8888 Bitmap.
 */
public class MyBitmap {
    public static Bitmap createMyBitmap(byte[] rgb, int width, int height) {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xFF000000 | (rgb[3 * i] & 0xFF) << 16 | (rgb[3 * i + 1] & 0xFF) << 8 | rgb[3 * i + 2] & 0xFF;
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }
}
