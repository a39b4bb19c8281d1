/*
 * Contract each banner page meets: show callback, tag, finish result, duration and view.
 */
package com.jalvinor.banner.bean;

import android.view.View;

import com.jalvinor.banner.SuperBanner;

public interface SubView {

    public void onShowStart(SuperBanner banner, int index);

    public String getTag();

    public boolean onShowFinish();

    public long duration();

    public View getView();
}
