package com.jalvinor.banner.bean;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.jalvinor.banner.SuperBanner;

/**
 * A video slide: a VideoView that plays its URL while it is shown, from the start each time, and
 * lasts as long as the video (5 s until the video is prepared, or when it cannot be played). It
 * starts muted; SuperBanner.setVoice turns the sound on and off.
 */
public class VideoSubView extends ShowView {

    private static final long DEFAULT_DURATION = 5 * 1000;

    private VideoView videoView;
    private View view;
    private MediaPlayer mediaPlayer;
    private boolean voiceClose = true;

    // FULL: the video view is the page. CENTER: the video keeps its own size, centred in the page.
    private VideoSubView(Context context, String httpPath, VideoViewType type) {
        videoView = new VideoView(context);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                setVoice(voiceClose);
            }
        });
        // An unplayable video stays blank for the default duration instead of raising a dialog.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return true;
            }
        });
        videoView.setVideoPath(httpPath);
        switch (type) {
            case FULL:
                view = videoView;
                break;
            case CENTER:
                FrameLayout frame = new FrameLayout(context);
                frame.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                view = frame;
                break;
        }
    }

    /**
     * true mutes the video, false gives it its sound.
     */
    public void setVoice(boolean close) {
        voiceClose = close;
        if (mediaPlayer != null) {
            float volume = close ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void onShowStart(SuperBanner banner, int index) {
        videoView.start();
    }

    @Override
    public boolean onShowFinish() {
        videoView.pause();
        videoView.seekTo(0);
        return true;
    }

    @Override
    public String getTag() {
        return VIDEO;
    }

    @Override
    public long duration() {
        int duration = videoView.getDuration();
        return duration > 0 ? duration : DEFAULT_DURATION;
    }

    @Override
    public View getView() {
        return view;
    }

    public static final class Builder {

        private Context context;
        private String urlStr;
        private boolean isSub;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder url(String urlStr) {
            this.urlStr = urlStr;
            return this;
        }

        /**
         * true: the video sits centred in the slide at its own size; false: it fills the slide.
         */
        public Builder isSub(boolean isSub) {
            this.isSub = isSub;
            return this;
        }

        public VideoSubView build() {
            if (urlStr == null)
                throw new IllegalArgumentException("video must be have one source!");

            return new VideoSubView(context, urlStr, isSub ? VideoViewType.CENTER : VideoViewType.FULL);
        }
    }
}
