/*
 * Weex module that gives scripts the device's ANDROID_ID setting, read through the application
 * context's content resolver and returned as a status/data/msg JSON object.
 */
package com.jalvinor.device;

import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

public class DeviceModule extends WXSDKEngine.DestroyableModule {

	
	 /***
     * 获取设备唯一id，空值时返回null
     */
    @JSMethod(uiThread = false)
    public void uniqueId(JSONObject args, JSCallback callback) {
        String deviceId = Settings.System.getString(this.mWXSDKInstance.getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if( (deviceId == null) || (deviceId.length() <= 0) ){
            deviceId = null;
        }
        JSONObject retval =new JSONObject();
        // status is true even when data is null, so scripts must check data, not status, to detect
        // a missing id.
        retval.put("status",true);
        retval.put("data",deviceId);
        retval.put("msg","获取唯一ID");
        callback.invoke(retval);
    }

    @Override
    public void destroy() {

    }
}
