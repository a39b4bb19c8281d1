// Stand-in of the uni-app (Weex) host API: the host runtime is not part of this project. Only what
// the plug-in's modules use: the instance fields that the runtime sets, onActivityResult and destroy.
package com.taobao.weex;

import android.content.Intent;

public class WXSDKEngine {

    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;
        public WXSDKInstance mUniSDKInstance;

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        public abstract void destroy();
    }
}
