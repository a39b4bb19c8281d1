package com.jalvinor.banner.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;
    //这个方法会在屏幕滚动过程中不断被调用 
    @Override
    public void transformPage(View view, float position) {
        // position is the page's offset from centre in page widths: 0 is centred, -1 is one page
        // left, 1 is one page right.
        int pageWidth = view.getWidth();

        // In (0,1] the shift of -pageWidth*position cancels the pager's slide, so the page stays
        // put and fades. At 0.5, alpha is 0.5 and the shift is half a page.
        if (position < -1) { // [-Infinity,-1) 
            // This page is way off-screen to the left. 划出左边
            view.setAlpha(0);
        } else if (position <= 0) { // [-1,0] 
            // Use the default slide transition when moving to the left page 
            view.setAlpha(1);
            view.setTranslationX(0);

        } else if (position <= 1) { // (0,1]
            // Fade the page out.
            view.setAlpha(1 - position);

            // Counteract the default slide transition 
            view.setTranslationX(pageWidth * -position);
        } else { // (1,+Infinity] 
            // This page is way off-screen to the right. 
            view.setAlpha(0);
        }
    }
}
