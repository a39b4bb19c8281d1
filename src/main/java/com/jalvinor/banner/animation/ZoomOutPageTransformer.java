/*
 * Page transformer that scales pages between 0.87 and 1 and fades alpha between 0.8 and 1 by their
 * distance from centre, holding the minimums for pages more than one width away.
 */
package com.jalvinor.banner.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MAX_SCALE = 1.0f; //最大值
    private static final float MIN_SCALE = 0.87f; //最小的大小
    private static final float MIN_ALPHA = 0.8f;  //最小透明度

    @Override
    public void transformPage(View page, float position) {
        if (position < -1) {
            page.setScaleX(MIN_SCALE);
            page.setScaleY(MIN_SCALE);
            page.setAlpha(MIN_ALPHA);
        } else if (position <= 1) { // a页滑动至b页 ； a页从 0.0 -1 ；b页从1 ~ 0.0

            // Both values are linear in distance: position 0.5 gives scale 0.87 + 0.13 * 0.5 =
            // 0.935 and alpha 0.9.
            float scaleFactor = MIN_SCALE + (MAX_SCALE - MIN_SCALE)
                    * (1 - Math.abs(position));
            // The shift is the scale factor itself in pixels, so under one pixel, and a position
            // of exactly 0 leaves translation untouched.
            if (position > 0) {
                page.setTranslationX(-scaleFactor);
            } else if (position < 0) {
                page.setTranslationX(scaleFactor);
            }

            page.setScaleY(scaleFactor);
            page.setScaleX(scaleFactor);
            page.setAlpha(MIN_ALPHA +
                    (1 - MIN_ALPHA) * (1 - Math.abs(position)));    //透明度大小等级从   0.8~1

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            page.setScaleX(MIN_SCALE);
            page.setScaleY(MIN_SCALE);
            page.setAlpha(MIN_ALPHA);
        }
    }
}
