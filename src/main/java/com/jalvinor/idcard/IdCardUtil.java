/*
 * Polls the card reader on a timer outside Weex and passes the first successful read to the
 * caller's Handler as a message with what 10000 and the JSON reply as obj. The constructor sets up
 * an IdCardService and a static helper; readData installs the listener and starts the timer. lock
 * and runTime keep a tick from starting a new read while the previous one is recent.
 */
package com.jalvinor.idcard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.pelvobex.SYDReader.IdentityCardInfo;
import com.pelvobex.otg.SYDotgReaderHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class IdCardUtil {
    public static SYDotgReaderHelper syDotgReaderHelper=null;
    private Context mContext ;
    public IdCardService idCardService=null;
    public Timer mTimer=null;
    private int dleaytime = 3000;
    private int sleeptime = 6000;
    public Handler handler = null;
    private boolean lock =false;
    private Date runTime=null;

    public  IdCardUtil(Context mContext,Handler handler){
        this.handler=handler;
        this.mContext=mContext;
        idCardService =new IdCardService();
        // The helper is created and closed right away; ticks call registerOtgCard on it before
        // each read.
        syDotgReaderHelper=new SYDotgReaderHelper(idCardService.handler,mContext);
        syDotgReaderHelper.close();
    }

    public void readData(){

        //设置回调函数
        idCardService.setCallback(new CallBack(){
            @Override
            public void handleData(IdentityCardInfo idCard, String errMsg) {
                // Every result clears lock so the next tick may read again, but only a status true
                // result stops the timer and is forwarded.
                lock=false;
                JSONObject retval = idCardService.handleData(mContext, idCard, errMsg);
                if(retval.getBoolean("status") == true) {
                    Message msg = new Message();
                    msg.obj = retval;
                    msg.what = 10000;
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer=null;
                    }
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            }
        });

        if(mTimer==null){
            mTimer = new Timer();
            String  ip= IdCardService.GetInetAddress("iddec.hengonda-soap.com");
            syDotgReaderHelper.setTheServer(ip, 23800);
            mTimer.schedule(new TimerTask() {
                public void run() {
                    Date currentTime = new Date();
                    if(runTime!=null) {
                        // Example: runTime is set at about 3,000 ms and the next tick comes about
                        // 6,000 ms later; 6,000 > 1,500, so lock is cleared.
                        if(currentTime.getTime() - runTime.getTime() > 1500) {
                            lock=false;
                        }
                    }
                    if(!lock) {
                        if (syDotgReaderHelper.registerOtgCard()) {
                            syDotgReaderHelper.readCard();
                            runTime=new Date();
                            lock=true;
                        } else {
                            syDotgReaderHelper = new SYDotgReaderHelper(idCardService.handler, mContext);
                            syDotgReaderHelper.setTheServer(ip, 23800);
                        }
                    }
                }
            }, dleaytime, sleeptime);
        }
    }

    public void destroy() {
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
