/*
 * Weex module that drives an ID card reader through a static SYDotgReaderHelper and returns
 * results to scripts as status/data/msg JSON objects. init must run first: it creates the
 * IdCardService whose handler receives reader messages, and it builds a new helper after closing
 * any earlier one. monitor or readCardMonitor then installs a listener that turns each handler
 * message into JSON via IdCardService.handleData and pushes it through a kept-alive script
 * callback. readCard starts one read on a new thread, while readCardMonitor starts a repeating
 * timer that reads until setLock pauses it or destroy cancels it.
 */
package com.jalvinor.idcard;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.pelvobex.SYDReader.IdentityCardInfo;
import com.pelvobex.otg.SYDotgReaderHelper;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class IdCardModule extends WXSDKEngine.DestroyableModule {
    /**
     * Static, so every module instance shares one helper; init closes the previous helper before
     * replacing it.
     */
    public static SYDotgReaderHelper syDotgReaderHelper = null;
    private Context mContext ;
    public IdCardService idCardService=null;

    public Timer mTimer=null;

    /**
     * Start delay and period, in milliseconds, of readCardMonitor's timer: the first tick comes
     * after 3,000 ms, then one every 10,000 ms.
     */
    private int dleaytime=3000;
    private int sleeptime=10000;

    public static final int MSG_CHECK_ID_FAIL = 4;

    /**
     * When true, readCardMonitor's timer ticks skip reading; only setLock changes it.
     */
    private boolean lock =false;

    /**
     * Same lookup as DeviceModule.uniqueId but returned directly; it has no JSMethod annotation,
     * so Weex does not expose it to scripts.
     */
    public String uniqueId() {
        String deviceId = Settings.System.getString(this.mWXSDKInstance.getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if( (deviceId == null) || (deviceId.length() <= 0) ){
            deviceId = null;
        }
        return deviceId;
    }

    @JSMethod(uiThread = false)
    public void init(JSONObject args, JSCallback callback){
        // Reader setup needs an Activity context; without one the callback reports failure and
        // nothing is created.
        if (mWXSDKInstance.getContext()  instanceof Activity) {
            mContext=mWXSDKInstance.getContext();
            idCardService =new IdCardService();
            if(syDotgReaderHelper!=null){
                syDotgReaderHelper.close();
            }
            // The helper posts its results to idCardService.handler, which links reader output to
            // whatever CallBack is installed later.
            syDotgReaderHelper=new SYDotgReaderHelper(idCardService.handler,mContext);
            String  ip=IdCardService.GetInetAddress("iddec.hengonda-soap.com");
            // The server address is resolved from the host name on each setup, and every
            // setTheServer call in this module uses port 23800.
            syDotgReaderHelper.setTheServer(ip, 23800);
            syDotgReaderHelper.registerOtgCard();
            JSONObject retval =new JSONObject();
            retval.put("status",true);
            // data carries the helper's static device id, not the ANDROID_ID returned by uniqueId.
            retval.put("data",SYDotgReaderHelper.getstaticDeviceId());
            retval.put("msg","初始化成功");
            callback.invoke(retval);
        } else {
            JSONObject retval =new JSONObject();
            retval.put("status",false);
            retval.put("data",null);
            retval.put("msg","未查找到Activity");
            callback.invoke(retval);
        }
    }


    @JSMethod(uiThread = false)
    public void monitor(JSONObject args, JSCallback callback) {
        // Without an Activity context this method returns without invoking the callback.
        if (mWXSDKInstance.getContext()  instanceof Activity) {
            if(syDotgReaderHelper==null){
                JSONObject retval =new JSONObject();
                retval.put("status",false);
                retval.put("data",null);
                retval.put("msg","请先初始化连接");
                callback.invoke(retval);
                return ;
            }
            //设置回调函数
            idCardService.setCallback(new CallBack(){
                // setCallback replaces any earlier listener, so whichever of monitor and
                // readCardMonitor ran last decides where results go.
                @Override
                public void handleData(IdentityCardInfo idCard, String errMsg) {
                    JSONObject retval = new JSONObject();
                    // Runs once per handler message. invokeAndKeepAlive lets one script callback
                    // receive every later card or error, and an exception from handleData becomes
                    // a status false reply instead of leaving the handler.
                    try {
                        retval = idCardService.handleData(mContext, idCard, errMsg);
                    } catch (Exception e) {
                        retval.put("status", false);
                        retval.put("data", null);
                        retval.put("msg", "处理数据异常");
                    }
                    //返回数据
                    callback.invokeAndKeepAlive(retval);
                }
            });
        }
    }

    @JSMethod(uiThread = false)
    public void readCard(JSONObject args, JSCallback callback) {
        if (mWXSDKInstance.getContext()  instanceof Activity) {
            if(syDotgReaderHelper==null){
                JSONObject retval =new JSONObject();
                retval.put("status",false);
                retval.put("data",null);
                retval.put("msg","请先初始化连接");
                callback.invoke(retval);
                return ;
            }
            // A listener is required because card data arrives only through idCardService's
            // handler, never through this callback.
            if(idCardService.callBack==null){
                JSONObject retval =new JSONObject();
                retval.put("status",false);
                retval.put("data",null);
                retval.put("msg","请先设置监听事件");
                callback.invoke(retval);
                return ;
            }

            System.out.println("-----------读取身份证---------------");
            Log.e("CARD","读取身份证");

            // The read runs on its own thread. This callback only reports whether readCard was
            // started; the card data itself arrives later through the monitor listener.
            new Thread() {
                public void run() {
                    try{
                        String ip= IdCardService.GetInetAddress("iddec.hengonda-soap.com");
                        syDotgReaderHelper.setTheServer(ip, 23800);
                        // registerOtgCard is tried again on every call; a false result produces
                        // the USB connection failure reply.
                        if(syDotgReaderHelper.registerOtgCard()){
                            syDotgReaderHelper.readCard(10);
                            JSONObject retval =new JSONObject();
                            retval.put("status",true);
                            retval.put("data",null);
                            retval.put("msg","读卡");
                            callback.invoke(retval);
                        } else {
                            JSONObject retval =new JSONObject();
                            retval.put("status",false);
                            retval.put("data",null);
                            retval.put("msg","USB连接失败");
                            callback.invoke(retval);
                        }
                    }catch (Exception e){
                        JSONObject retval =new JSONObject();
                        retval.put("status",false);
                        retval.put("data",null);
                        retval.put("msg","识别异常");
                        callback.invoke(retval);
                    }
                }
            }.start();

        } else {
            JSONObject retval =new JSONObject();
            retval.put("status",false);
            retval.put("data",null);
            retval.put("msg","当前页面Activity为null");
            callback.invoke(retval);
        }
    }

    /**
     * Logs the manufacturer, name, product id and vendor id of each attached USB device, and
     * always returns false.
     */
    private boolean  AllDeviceConnected() {
        UsbManager manager = (UsbManager) mWXSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devicesList = manager.getDeviceList();
        Iterator<String> iterator = devicesList.keySet().iterator();
        while (iterator.hasNext()) {
            String deviceName = iterator.next();
            UsbDevice usbDevice = devicesList.get(deviceName);
            if (usbDevice != null) {
                Log.d("IDCARD", "usb getManufacturerName: " + usbDevice.getManufacturerName());
                Log.d("IDCARD", "usb device: " + usbDevice.getDeviceName() + ":" + usbDevice.getProductId() + ": " + usbDevice.getVendorId());
            }
        }
        return false;
    }

    @JSMethod(uiThread = false)
    public void setLock(JSONObject args, JSCallback callback) {
        // getBooleanValue yields false when the key is absent, so a call without lock unlocks the
        // timer.
        this.lock = args.getBooleanValue("lock");
        JSONObject retval =new JSONObject();
        retval.put("status",true);
        retval.put("data",null);
        retval.put("msg","设置锁成功");
        callback.invoke(retval);
    }

    @JSMethod(uiThread = false)
    public void readCardMonitor(JSONObject args, JSCallback callback) {
        if (mWXSDKInstance.getContext()  instanceof Activity) {
            //设备没连接
            if(syDotgReaderHelper==null){
                JSONObject retval =new JSONObject();
                retval.put("status",false);
                retval.put("data",null);
                retval.put("msg","请先初始化连接");
                callback.invoke(retval);
                return ;
            }

            //设置回调函数
            idCardService.setCallback(new CallBack(){
                // Same listener as in monitor but without the try/catch, so an exception from
                // handleData propagates into the handler.
                @Override
                public void handleData(IdentityCardInfo idCard, String errMsg) {
                    JSONObject retval = idCardService.handleData(mContext, idCard, errMsg);
                    //返回数据
                    callback.invokeAndKeepAlive(retval);
                }
            });

            //设置定时
            if(mTimer==null){
                // Only the first call starts a timer; later calls just replace the listener until
                // destroy sets mTimer back to null.
                mTimer = new Timer();
                // ip is resolved once here and reused by every tick, including when the helper is
                // rebuilt.
                String  ip= IdCardService.GetInetAddress("iddec.hengonda-soap.com");
                syDotgReaderHelper.setTheServer(ip, 23800);
                mTimer.schedule(new TimerTask() {
                    public void run() {
                        //是否上锁
                        if(!lock) {
                            // When registration fails, the shared helper is closed and replaced by a
                            // new one pointed at the same server, and the next tick tries again with it.
                            if (syDotgReaderHelper.registerOtgCard()) {
                                // With the 3,000/10,000 ms settings, reads are tried at about 3 s,
                                // 13 s, 23 s and so on while unlocked.
                                syDotgReaderHelper.readCard(10);
                            } else {
                                syDotgReaderHelper.close();
                                syDotgReaderHelper = new SYDotgReaderHelper(idCardService.handler, mContext);
                                syDotgReaderHelper.setTheServer(ip, 23800);
                            }
                        }
                    }
                }, dleaytime, sleeptime);
            }
        } else {
            JSONObject retval =new JSONObject();
            retval.put("status",false);
            retval.put("data",null);
            retval.put("msg","当前页面Activity为null");
            callback.invoke(retval);
        }
    }

    @JSMethod(uiThread = false)
    public void close() {
        // Script-facing alias for destroy.
        destroy();
    }

    /**
     * 销毁
     */
    @Override
    public void destroy() {
        // The helper is closed but the static reference stays set; only init creates a new one.
        if(syDotgReaderHelper!=null){
            syDotgReaderHelper.close();
        }
        // Clearing mTimer lets a later readCardMonitor start a new timer.
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
