/*
 * Builds a banner page that shows one remote image. The Builder collects a URL, a scale type and a
 * duration, then passes them to the private constructor. The constructor creates the ImageView and
 * starts the Glide load at once. The banner then reads the view, tag and duration through the
 * overrides, and starting a show adds no extra work.
 */
package com.jalvinor.banner.bean;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jalvinor.banner.SuperBanner;

@SuppressWarnings({"SameParameterValue", "CanBeFinal"})
public class ImageSubView extends ShowView {

    private String httpPath = null;

    // Loading begins at construction, not in onShowStart, so the image may already be fetched
    // before the page first appears.
    private ImageSubView(Context context, ImageView.ScaleType scaleType, String httpPath, long duration) {
        this.duration = duration;
        this.httpPath = httpPath;

        this.imageView = new ImageView(context);
        this.imageView.setScaleType(scaleType);
        Glide.with(context).load(this.httpPath).into(imageView);
    }

    long duration;
    ImageView imageView;

    @Override
    public void onShowStart(SuperBanner banner, int index) {
    }

    @Override
    public String getTag() {
        return IMAGE;
    }

    @Override
    public long duration() {
        return duration;
    }

    @Override
    public View getView() {
        return imageView;
    }

    public static final class Builder {

        public Builder(Context context) {
            this.context = context;

            this.urlStr = null;
            this.scaleType = ImageView.ScaleType.FIT_XY;

            // Defaults are no URL, FIT_XY scaling and a duration of 5 * 1000 = 5000.
            this.duration = 5 * 1000;
        }

        private Context context;

        private String urlStr;
        private ImageView.ScaleType scaleType;

        private long duration;

        public Builder url(String urlStr) {
            this.urlStr = urlStr;
            return this;
        }

        /**
         * Sets the scale type the constructor applies to the ImageView.
         */
        public Builder gravity(ImageView.ScaleType scaleType) {
            this.scaleType = scaleType;
            return this;
        }

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public ImageSubView build() {

            // Only null is rejected, so an empty URL passes and is handed to Glide as it is.
            if (urlStr == null)
                throw new IllegalArgumentException("image must be have one drawable source!");

            return new ImageSubView(context, scaleType, urlStr, duration);
        }

    }
}
