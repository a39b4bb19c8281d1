/*
 * Lets a uni-app page cache remote files and open a banner screen, answering each call through a
 * JSCallback. download checks for a cached copy first and downloads only when none exists. Either
 * way it reports a status/data/msg object. ad starts BannnerActivity with the "data" and "plan"
 * arrays as JSON strings and keeps the callback under the key "banner". onActivityResult later
 * sends the activity's type and data to that callback, so ad must run before a result can be
 * delivered.
 */
package com.jalvinor.banner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.bridge.JSCallback;
import com.jalvinor.banner.activity.BannnerActivity;
import com.jalvinor.banner.net.HttpCallback;
import com.jalvinor.banner.net.HttpClient;
import com.jalvinor.banner.net.HttpParam;
import com.jalvinor.banner.net.HttpThreadPool;
import com.jalvinor.banner.uitls.MD5Util;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BannerModule extends WXSDKEngine.DestroyableModule {

  /**
   * Holds only the key "banner", so a second ad call replaces the first callback and only the
   * latest caller gets the activity result.
   */
  private Map<String, JSCallback> uniJSCallbackMap = new HashMap<>();

  /**
   * onActivityResult turns only results with this code into a JS message; every other code goes to
   * the superclass.
   */
  public static int RESULT_CODE = 1000;

  /**
   * 缓存文件保存路径
   */
  protected File getCacheFile(Context context, String url) {
    // The path is external-files/banner_cache/<md5 of url>, so one URL always maps to one file;
    // download sets the same folder and name, which lets a finished download count as cached next
    // time.
    return new File(context.getExternalFilesDir(null) + File.separator + "banner_cache" + File.separator + MD5Util.md5(url));
  }

  @UniJSMethod(uiThread = false)
  public void download(JSONObject options, JSCallback callback) {
    String url = options.getString("url");

    // A cached file gets an immediate success reply with no network request.
    File file = this.getCacheFile(mWXSDKInstance.getContext(), url);
    if (file.exists()) {
      JSONObject result = new JSONObject();
      result.put("status", true);
      result.put("data", null);
      result.put("msg", "下载完成");
      callback.invoke(result);
    } else {

      // The request is posted to the shared HttpThreadPool from a new thread; the catch covers
      // only errors while posting, since request errors arrive through failed.
      new Thread() {
        @Override
        public void run() {
          try {
            HttpThreadPool.getInstance().post(new Runnable() {
              @Override
              public void run() {
                // The file name and save path match getCacheFile, so the result lands exactly
                // where the existence check looks.
                HttpParam param = new HttpParam(url);
                param.setFileName(MD5Util.md5(url));
                param.setSavePath(mWXSDKInstance.getContext().getExternalFilesDir(null) + File.separator + "banner_cache");
                HttpClient.getInstance().Get(param, new HttpCallback() {
                  @Override
                  public void progress(float current, float total) {

                  }

                  @Override
                  public void success(File file) {
                    JSONObject result = new JSONObject();
                    result.put("status", true);
                    result.put("data", null);
                    result.put("msg", "下载完成");
                    callback.invoke(result);
                  }

                  @Override
                  public void failed(String reason) {
                    JSONObject result = new JSONObject();
                    result.put("status", false);
                    result.put("data", null);
                    result.put("msg", reason);
                    callback.invoke(result);
                  }
                });

              }
            });
          } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("status", false);
            result.put("data", null);
            result.put("msg", "识别异常");
            callback.invoke(result);
          }
        }
      }.start();
    }
  }

  @UniJSMethod(uiThread = true)
  public void ad(JSONObject options, JSCallback callback) {
    // A missing or empty data array answers type "empty" with an empty string and starts no
    // activity.
    if (!options.containsKey("data") || options.getJSONArray("data").isEmpty()) {
      JSONObject result = new JSONObject();
      result.put("type", "empty");
      result.put("data", "");
      callback.invoke(result);
      return;
    }
    // Without an Activity context nothing is launched and the callback is never invoked.
    if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
      try {

        System.out.println(options);
        JSONArray array = options.getJSONArray("data");
        JSONArray plans = options.getJSONArray("plan");
        // The callback is stored only after the launch call returns, so an exception in this block
        // leaves it unstored; the exception is only printed.
        BannnerActivity.navToBanner(mUniSDKInstance.getContext(), array.toJSONString(), plans.toJSONString());
        uniJSCallbackMap.put("banner", callback);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A matching result also needs a "type" extra; the type and data extras are passed on as
    // strings to the callback stored by ad.
    if (resultCode == RESULT_CODE && data.hasExtra("type")) {

      System.out.println("获取到身份证数据");
      JSCallback callback = uniJSCallbackMap.get("banner");
      JSONObject message = new JSONObject();
      message.put("type", data.getStringExtra("type"));
      message.put("data", data.getStringExtra("data"));
      callback.invoke(message);

    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void destroy() {

  }
}
