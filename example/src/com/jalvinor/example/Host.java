package com.jalvinor.example;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A small uni-app host for the plug-in's modules, run under Robolectric. It takes one call a line:
 * <pre>
 *   DeviceModule uniqueId {}          module (short or full class name), method, JSON argument
 *   wait 2000                         lets the page run for that many ms (late callbacks)
 *   set androidId 0123abcd            the device's Android id, where Robolectric reads it
 *   attach Name args...               calls the stand-in com.jalvinor.example.standin.Name.attach(host, args)
 *   tap close_ad_btn                  taps the middle of the view of that id on the activity in front
 *   look view_pager                   prints that view's state: a pager's page, else shown or hidden
 *   # a comment
 * </pre>
 * Each callback prints "Module.method: JSON" as it arrives. An activity that a module starts for a
 * result is started as the runtime would, and its result goes back through the page.
 */
public class Host {
    private static final Map<String, String> MODULES = new HashMap<>();

    static {
        MODULES.put("DeviceModule", "com.jalvinor.device.DeviceModule");
        MODULES.put("BlueToothModule", "com.jalvinor.bluetooth.BlueToothModule");
        MODULES.put("IdCardModule", "com.jalvinor.idcard.IdCardModule");
        MODULES.put("BannerModule", "com.jalvinor.banner.BannerModule");
    }

    public final PageActivity page;
    private final WXSDKInstance instance;
    private final Map<String, WXSDKEngine.DestroyableModule> modules = new HashMap<>();
    private final Handler bridge;
    private final Consumer<String> out;
    private ActivityController<? extends Activity> shown;
    private ShadowActivity.IntentForResult shownFor;

    public Host(Consumer<String> out) {
        this.out = out;
        page = Robolectric.buildActivity(PageActivity.class).setup().get();
        instance = new WXSDKInstance(page);
        HandlerThread thread = new HandlerThread("JSBridgeThread");
        thread.start();
        bridge = new Handler(thread.getLooper());
    }

    /** Runs one line of a calls file. */
    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] parts = line.split("\\s+", 3);
        String rest = parts.length > 2 ? parts[2] : "";
        if (parts[0].equals("wait")) {
            idle(Long.parseLong(parts[1]));
        } else if (parts[0].equals("set") && parts[1].equals("androidId")) {
            Settings.System.putString(page.getContentResolver(), Settings.Secure.ANDROID_ID, rest.isEmpty() ? null : rest);
        } else if (parts[0].equals("tap")) {
            tap(parts[1]);
        } else if (parts[0].equals("look")) {
            View view = find(parts[1]);
            out.accept(parts[1] + ": " + (view instanceof ViewPager ? "page " + ((ViewPager) view).getCurrentItem()
                    : view.isShown() ? "shown" : "hidden"));
        } else if (parts[0].equals("attach")) {
            Class.forName(getClass().getPackage().getName() + ".standin." + parts[1])
                    .getMethod("attach", Host.class, String.class).invoke(null, this, rest);
        } else {
            call(parts[0], parts[1], rest.isEmpty() ? "{}" : rest);
        }
    }

    /** Calls a module method as the runtime does: on the bridge thread, or on the main thread when uiThread is set. */
    public void call(String moduleName, String methodName, String json) throws Exception {
        WXSDKEngine.DestroyableModule module = module(moduleName);
        Method method = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && (method == null || m.getParameterCount() == 2)) {
                // (args, callback); a page method may also take none (IdCardModule.close) or the
                // callback alone (BlueToothModule.cancelScan)
                method = m;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(moduleName + "." + methodName);
        }
        Method found = method;
        JSMethod js = method.getAnnotation(JSMethod.class);
        UniJSMethod uni = method.getAnnotation(UniJSMethod.class);
        if (js == null && uni == null) {
            throw new IllegalArgumentException(moduleName + "." + methodName + " is not open to the page");
        }
        boolean uiThread = js != null ? js.uiThread() : uni.uiThread();
        JSONObject args = JSON.parseObject(json);
        JSCallback callback = new Printer(moduleName + "." + methodName);
        Runnable task = () -> {
            try {
                int count = found.getParameterCount();
                found.invoke(module, count == 0 ? new Object[0]
                        : count == 1 ? new Object[]{callback} : new Object[]{args, callback});
            } catch (Exception e) {
                out.accept(moduleName + "." + methodName + " failed: " + (e.getCause() != null ? e.getCause() : e));
            }
        };
        if (uiThread) {
            task.run();
        } else {
            bridge.post(task);
        }
        idle(50);
    }

    /** The page's module of that name, made as the runtime makes it on first use. */
    public WXSDKEngine.DestroyableModule module(String name) throws Exception {
        WXSDKEngine.DestroyableModule module = modules.get(name);
        if (module == null) {
            module = (WXSDKEngine.DestroyableModule) Class.forName(MODULES.getOrDefault(name, name)).newInstance();
            module.mWXSDKInstance = instance;
            module.mUniSDKInstance = instance;
            modules.put(name, module);
            page.modules.add(module);
        }
        return module;
    }

    /** Lets the main looper run, in step with real time, for that many ms. */
    public void idle(long ms) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + ms;
        do {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, java.util.concurrent.TimeUnit.MILLISECONDS);
            last = now;
            followActivities();
        } while (last < end);
    }

    /**
     * Starts the activity of this app that the page started for a result; when it finishes, hands
     * its result to the page. Other requests (a permission's) are the stand-ins' to answer.
     */
    private void followActivities() {
        if (shown == null) {
            shownFor = shadowOf(page).getNextStartedActivityForResult();
            if (shownFor != null && shownFor.intent.getComponent() != null) {
                try {
                    shown = Robolectric.buildActivity(Class.forName(shownFor.intent.getComponent().getClassName())
                            .asSubclass(Activity.class), shownFor.intent).setup();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        } else if (shown.get().isFinishing()) {
            ShadowActivity finished = shadowOf(shown.get());
            shown.pause().stop().destroy();
            shown = null;
            shadowOf(page).receiveResult(shownFor.intent, finished.getResultCode(), finished.getResultIntent());
        }
    }

    /** Taps the middle of the view of that id name on the activity in front, as a finger would. */
    public void tap(String id) throws Exception {
        View view = find(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(50);
    }

    /** The view of that id name on the activity in front. */
    public View find(String id) {
        Activity front = shown != null ? shown.get() : page;
        return front.findViewById(front.getResources().getIdentifier(id, "id", front.getPackageName()));
    }

    /** Ends the page: every module's destroy, then the bridge thread. */
    public void close() {
        if (shown != null) {
            shown.pause().stop().destroy();
        }
        for (WXSDKEngine.DestroyableModule module : modules.values()) {
            module.destroy();
        }
        bridge.getLooper().quitSafely();
    }

    public void print(String text) {
        out.accept(text);
    }

    private class Printer implements JSCallback {
        private final String name;
        private volatile boolean dropped;

        Printer(String name) {
            this.name = name;
        }

        /** Answers once: the runtime drops the callback after it, so later answers reach no page. */
        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
            dropped = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            if (!dropped) {
                out.accept(name + ": " + JSON.toJSONString(data, SerializerFeature.WriteMapNullValue));
            }
        }
    }
}
