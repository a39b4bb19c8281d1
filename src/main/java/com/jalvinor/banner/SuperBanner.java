package com.jalvinor.banner;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.jalvinor.banner.bean.ShowView;
import com.jalvinor.banner.bean.SubView;
import com.jalvinor.banner.bean.VideoSubView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A pager of SubView slides that moves on to the next slide (after the last, the first) once a
 * slide has lasted its duration() in ms, with a dot a slide in an indicator layout. The setters
 * return this for chaining; start() shows the first slide.
 */
public class SuperBanner extends ViewPager {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private List<SubView> data = new ArrayList<>();
    private boolean autoBanner = true;
    private LinearLayout indicatorLayout;
    private int indicatorRes;
    private OnItemClickListener onItemClickListener;
    private int current = -1;
    private long shownAt;

    // Reads duration() again when the time is up: a video knows its length only once prepared.
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            long left = shownAt + data.get(current).duration() - SystemClock.uptimeMillis();
            if (left > 0) {
                postDelayed(this, left);
            } else if (data.size() == 1) {
                show(0);
            } else {
                setCurrentItem((current + 1) % data.size());
            }
        }
    };

    public SuperBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuperBanner setDataOrigin(List<SubView> data) {
        this.data = data;
        return this;
    }

    /**
     * How long, in ms, a change of slide scrolls.
     */
    public SuperBanner setViewPagerScroller(final int duration) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * true: the slides change only when swiped.
     */
    public SuperBanner closeAutoBanner(boolean close) {
        this.autoBanner = !close;
        return this;
    }

    /**
     * The layout that gets a dot a slide, drawn with the given drawable; the current slide's dot
     * is selected.
     */
    public SuperBanner setIndicatorLayoutParam(LinearLayout layout, int drawableRes) {
        this.indicatorLayout = layout;
        this.indicatorRes = drawableRes;
        return this;
    }

    public SuperBanner setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
        return this;
    }

    public void start() {
        if (indicatorLayout != null) {
            int margin = (int) (4 * getResources().getDisplayMetrics().density);
            indicatorLayout.removeAllViews();
            for (int i = 0; i < data.size(); i++) {
                ImageView dot = new ImageView(getContext());
                dot.setImageResource(indicatorRes);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(margin, 0, margin, 0);
                indicatorLayout.addView(dot, params);
            }
        }
        // Every slide stays attached, so each has one view and videos keep their players.
        setOffscreenPageLimit(Math.max(1, data.size()));
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                View view = data.get(position).getView();
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(position);
                        }
                    }
                });
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                show(position);
            }
        });
        if (!data.isEmpty()) {
            show(0);
        }
    }

    /**
     * true mutes the video slides, false gives them their sound.
     */
    public void setVoice(boolean close) {
        for (SubView view : data) {
            if (ShowView.VIDEO.equals(view.getTag())) {
                ((VideoSubView) view).setVoice(close);
            }
        }
    }

    private void show(int position) {
        if (current >= 0) {
            data.get(current).onShowFinish();
        }
        current = position;
        shownAt = SystemClock.uptimeMillis();
        data.get(position).onShowStart(this, position);
        if (indicatorLayout != null) {
            for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
                indicatorLayout.getChildAt(i).setSelected(i == position);
            }
        }
        removeCallbacks(next);
        if (autoBanner) {
            postDelayed(next, data.get(position).duration());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
