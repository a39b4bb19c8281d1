/*
 * Page transformer that shrinks pages and turns them about the Y axis as they move off centre,
 * rotating left-hand pages positively and right-hand pages negatively.
 */
package com.jalvinor.banner.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

public class RotationPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(View view, float position) {
        // 缩放比例随偏移变小，但不低于 MIN_SCALE
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        // 旋转角度随偏移增大，最大约 10 度
        float angle = Math.abs(position) * 10;

        // Scale reaches the 0.85 floor once |position| is 0.15, e.g. 0.1 gives scale 0.9 and 1
        // degree, and beyond one page the angle keeps growing, reaching 20 at -2.
        if (position <= -1f) {
            view.setScaleX(MIN_SCALE);
            view.setScaleY(MIN_SCALE);
            view.setRotationY(angle);
        } else if (position < 0) {
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setRotationY(angle);
        } else if (position >= 0 && position < 1) {

            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setRotationY(-angle);
        } else if (position >= 1) {

            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setRotationY(-angle);

        }

    }
}
