/*
 * Full-screen activity that shows a carousel of image and video items parsed from the "data"
 * extra. It plays a bundled sound when a schedule from the "plan" extra matches the current
 * weekday and minute, and it reads an ID card in the background. It finishes with a result Intent
 * carrying a "type" of "click", "empty" or "idCard" plus a "data" string, always under
 * BannerModule.RESULT_CODE. navToBanner starts it, and onCreate builds the carousel, calls runPlan
 * to start a Timer that polls every five seconds, and then spawns the card-reading thread.
 * onDestroy cancels the timer and destroys the card reader, while the timer thread and the media
 * completion callback share playLock and mediaPlayer.
 */
package com.jalvinor.banner.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalvinor.banner.BannerModule;
import com.jalvinor.banner.R;
import com.jalvinor.banner.SuperBanner;
import com.jalvinor.banner.bean.BannerBean;
import com.jalvinor.banner.bean.ImageSubView;
import com.jalvinor.banner.bean.PlanBean;
import com.jalvinor.banner.bean.SubView;
import com.jalvinor.banner.bean.VideoSubView;
import com.jalvinor.idcard.IdCardUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BannnerActivity extends Activity implements SuperBanner.OnItemClickListener {
    private static final String TAG = "banner_log";
    //轮播图
    private SuperBanner mSuperBanner;
    //轮播点
    private LinearLayout mIndicatorLayout;
    //设置轮播广告显示的容器
    private List<SubView> data;
    //跳过按钮
    private Button closeBtn;
    //视频静音按钮
    private ImageView videoVoiceBtn;
    //用来标记静音状态
    public boolean voiceClose = true;

    /**
     * Schedule parsed from the "plan" extra in runPlan; each entry also carries a lock flag that
     * the timer uses to start its sound at most once per matching minute.
     */
    private List<PlanBean> planBeanList = new ArrayList<>();
    private MediaPlayer mediaPlayer = null;
    /**
     * True from the moment a sound starts until its completion callback runs; while it is set, no
     * other plan can start a sound, so two sounds never overlap.
     */
    public boolean playLock = false;//同时播放保护锁

    /**
     * Created in runPlan, then cancelled and set to null in onDestroy.
     */
    public Timer mTimer = null;
    /**
     * Built in onCreate with this activity's handler, read on a worker thread, and destroyed in
     * onDestroy.
     */
    private IdCardUtil idCardUtil;

    /**
     * Parses the plan extra and schedules a task that first runs after one second and then every
     * five seconds on the Timer's own thread, not the main thread.
     */
    public void runPlan() {
        String plan = getIntent().getStringExtra("plan");
        planBeanList = JSONObject.parseArray(plan, PlanBean.class);
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Builds a zero-padded 24-hour "HH:mm" key, e.g. 9:05 gives "09:05", which must
                // equal a string in a plan's "hours" array exactly.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and a weekly plan's
                // "weeks" value is compared against it as a plain int.
                int week = calendar.get(Calendar.DAY_OF_WEEK);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minutes = calendar.get(Calendar.MINUTE);
                String hourText = ((hour < 10) ? "0" : "") + hour;
                String minuteText = ((minutes < 10) ? "0" : "") + minutes;
                String hourMinute = hourText + ":" + minuteText;
                for (PlanBean planBean : planBeanList) {
                    // Converts the remind value to a JSONObject so that "hours" and "weeks" can be
                    // looked up by key.
                    JSONObject remindjson = (JSONObject) JSONObject.toJSON(planBean.getRemind());
                    System.out.println(remindjson.toJSONString());
                    int run = 0;
                    // Non-weekly plans match on any day whose "HH:mm" appears in "hours"; weekly
                    // plans must also have "weeks" equal to today's value, and an absent or empty
                    // "hours" never matches.
                    if (!planBean.getIsWeek()) {
                        if (remindjson.containsKey("hours") && !remindjson.getJSONArray("hours").isEmpty()) {
                            JSONArray hourJson = remindjson.getJSONArray("hours");
                            for (int s = 0; s < hourJson.size(); s++) {
                                if (hourMinute.equals(hourJson.get(s))) {
                                    run = 1;
                                }
                            }
                        }
                    } else {
                        if (remindjson.containsKey("weeks")) {
                            if (remindjson.getIntValue("weeks") == week) {
                                if (remindjson.containsKey("hours") && !remindjson.getJSONArray("hours").isEmpty()) {
                                    JSONArray hourJson = remindjson.getJSONArray("hours");
                                    for (int s = 0; s < hourJson.size(); s++) {
                                        if (hourMinute.equals(hourJson.get(s))) {
                                            run = 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The task polls every five seconds but times have minute resolution, so a
                    // matching minute is seen about twelve times; the plan's lock lets only the
                    // first poll start a sound and is cleared once the minute stops matching.
                    if (run != 0) {
                        // If another sound is still playing, this plan's lock stays unset, so a
                        // later poll in the same minute can still start it once playLock clears.
                        if (!planBean.isLock() && !playLock) {
                            // The plan is locked before the player is created, so even if creation
                            // throws, it does not retry until its minute has passed.
                            planBean.setLock(true);
                            try {
                                // Types 0 to 3 each pick a raw resource; any other type leaves
                                // mediaPlayer unchanged.
                                if (planBean.getHealthPlanType() == 0) {
                                    mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.tj);
                                }
                                if (planBean.getHealthPlanType() == 1) {
                                    mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.hs);
                                }
                                if (planBean.getHealthPlanType() == 2) {
                                    mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.fy);
                                }
                                if (planBean.getHealthPlanType() == 3) {
                                    mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.dl);
                                }
                                if (mediaPlayer != null) {
                                    // The completion listener releases the player and clears
                                    // playLock, which is what lets the next matching plan play.
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            playLock = false;
                                            mp.release();
                                            mediaPlayer = null;
                                        }
                                    });
                                    // create has already prepared the player.
                                    mediaPlayer.start();
                                    playLock = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Re-arms the plan for its next matching minute.
                        planBean.setLock(false);
                    }
                }
            }
        }, 1000, 5000);
    }

    /*
     * 启动入口
     * data:列表数据
     */
    public static void navToBanner(Context context, String data, String plan) {
        // context must be an Activity because the result is requested with startActivityForResult.
        // BannerModule.RESULT_CODE serves as the request code.
        Intent intent = new Intent(context, BannnerActivity.class);
        // Both extras are JSON array strings: "data" is parsed into BannerBean entries in onCreate
        // and "plan" into PlanBean entries in runPlan.
        intent.putExtra("data", data);
        intent.putExtra("plan", plan);
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, BannerModule.RESULT_CODE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    /**
     * Created during construction on the main thread, so handleMessage runs there even when a
     * message is sent from another thread. A message with what 10000 carries a JSONObject in obj,
     * which is returned serialized as the "data" of an "idCard" result before finishing.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 10000) {
                JSONObject idCardInfo = (JSONObject) msg.obj;
                Intent intent = new Intent();
                intent.putExtra("type", "idCard");
                intent.putExtra("data", JSONObject.toJSONString(idCardInfo));
                setResult(BannerModule.RESULT_CODE, intent);
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further plan checks, and the plan list is replaced with an empty one.
        if (mTimer != null) {
            planBeanList = new ArrayList<PlanBean>();
            mTimer.cancel();
            mTimer = null;
        }
        idCardUtil.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banner);

        //获取id
        mSuperBanner = (SuperBanner) findViewById(R.id.view_pager);
        mIndicatorLayout = (LinearLayout) findViewById(R.id.indicator_ly);
        closeBtn = (Button) findViewById(R.id.close_ad_btn);
        videoVoiceBtn = (ImageView) findViewById(R.id.video_voice_btn);
        // The reader gets the handler before the reading thread starts at the end of onCreate.
        idCardUtil = new IdCardUtil(this, handler);
        String dataSrc = getIntent().getStringExtra("data");
        data = new ArrayList<SubView>();
        List<BannerBean> bannerBeans = JSONObject.parseArray(dataSrc, BannerBean.class);
        // Unknown types are skipped, and an entry that throws while being built, such as one with
        // a null type, is only logged, so the carousel shows whatever could be built.
        for (BannerBean bean : bannerBeans) {
            try {
                if (bean.getType().equals("image")) {
                    ImageSubView imageSubView = new ImageSubView.Builder(getBaseContext()).url(bean.getUrl()).build();
                    data.add(imageSubView);
                } else if (bean.getType().equals("video")) {
                    VideoSubView videoSubView = new VideoSubView.Builder(getBaseContext()).url(bean.getUrl()).isSub(true).build();
                    data.add(videoSubView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Calling finish() does not end this method, so the listeners, banner and plan timer below
        // are still set up before the activity closes.
        if (data.isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra("type", "empty");
            intent.putExtra("data", "");
            setResult(BannerModule.RESULT_CODE, intent);
            finish();
        }
        //关闭按钮
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("用户点击关闭广告");
                Intent intent = new Intent();
                intent.putExtra("type", "click");
                intent.putExtra("data", "");
                setResult(BannerModule.RESULT_CODE, intent);
                finish();
            }
        });
        // The banner receives the sub views built above, and clicking any item reports the same
        // "click" result as the close button, through onItemClick.
        mSuperBanner.setDataOrigin(data)
                .setViewPagerScroller(1000)
                .closeAutoBanner(false)
                .setIndicatorLayoutParam(mIndicatorLayout, R.drawable.indicator_select)
                .setOnItemClickListener(this)//设置点击事件
                .start();

        videoVoiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // voiceClose starts true, so the first tap passes false to setVoice and shows the
                // voice_open icon, and the next tap reverses both.
                if (voiceClose) {
                    mSuperBanner.setVoice(false);
                    videoVoiceBtn.setBackground(getResources().getDrawable(R.drawable.voice_open));
                } else {
                    mSuperBanner.setVoice(true);
                    videoVoiceBtn.setBackground(getResources().getDrawable(R.drawable.voice_close));
                }
                voiceClose = !voiceClose;
            }
        });

        // Plans start only after the carousel is running, and the timer keeps polling until
        // onDestroy.
        runPlan();

        // Card reading runs on its own thread, a result reaches the main thread through handler,
        // and any exception is only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    idCardUtil.readData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onItemClick(int position) {
        System.out.println("用户点击关闭事件");
        Intent intent = new Intent();
        intent.putExtra("type", "click");
        intent.putExtra("data", "");
        setResult(BannerModule.RESULT_CODE, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the back key consumes it, so back never closes the activity; every
        // other key is reported as unhandled without calling super.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
