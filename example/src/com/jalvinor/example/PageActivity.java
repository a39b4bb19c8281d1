package com.jalvinor.example;

import android.app.Activity;
import android.content.Intent;

import com.taobao.weex.WXSDKEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * The uni-app page that hosts the modules: as the runtime does, it hands its activity results on to
 * every module of the page.
 */
public class PageActivity extends Activity {
    final List<WXSDKEngine.DestroyableModule> modules = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (WXSDKEngine.DestroyableModule module : modules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }
}
