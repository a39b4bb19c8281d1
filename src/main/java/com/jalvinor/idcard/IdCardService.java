/*
 * Converts reader events into the JSON replies the modules return. The handler receives messages
 * posted by the reader helper, sorts them by what code into a card or an error string, and
 * forwards them to the CallBack installed through setCallback. The modules' listeners then call
 * handleData, which flattens the card fields, decodes the photo into a PNG under the app's
 * external files directory and wraps the result in a status/data/msg object. GetInetAddress
 * resolves the server host for callers, and getNation maps a numeric nation code to its name.
 */
package com.jalvinor.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.guoguang.jni.JniCall;
import com.pelvobex.SYDReader.IdentityCardInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import slam.ajni.MyBitmap;

public class IdCardService {
    /**
     * Equals 4, so a message with what 4 is treated as carrying an error string.
     */
    public static final int MSG_CHECK_ID_FAIL = 4;
    public CallBack callBack;
    private static final String TAG = "IdCardService";
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates this
     * IdCardService, so handleMessage and every CallBack run on that thread.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // A what of 0 carries an IdentityCardInfo. Codes -1 to -12 and MSG_CHECK_ID_FAIL carry a
            // String message. Any other code gets a generic not-found message. callBack is used
            // without a null check, so it must be set before the first message arrives.
            switch (msg.what) {
                case 0:
                    // msg.obj is cast without a check, so a what of 0 must carry an
                    // IdentityCardInfo.
                    IdentityCardInfo card = (IdentityCardInfo) msg.obj;
                    callBack.handleData(card,null);
                    return;
                case -1:
                case -2:
                case -3:
                case -4:
                case -5:
                case -6:
                case -7:
                case -8:
                case -9:
                case -10:
                case -11:
                case -12:
                case MSG_CHECK_ID_FAIL:
                    callBack.handleData(null, (String) msg.obj);
                    return;
                default:
                    // Example: a what of 7 falls through to here, and the listener gets a null
                    // card with the not-found text.
                    callBack.handleData(null, "未查到信息");
                   return;
            }
        }
    };

    public void setCallback(CallBack callBack){
        this.callBack=callBack;
    }

    /**
     * 参数定义：String host：服务器域名 return：域名对应的ip，解析失败时为空串
     */
    public static String GetInetAddress(String host) {
        String IPAddress = "";
        try {
            // For a host name, getByName blocks on a DNS lookup and returns the first address;
            // only UnknownHostException is caught.
            IPAddress = InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return IPAddress;
        }
        return IPAddress;
    }

    /**
     * Returns status true with a flat object of card fields when idCard is non-null; otherwise it
     * returns status false, null data and errMsg as msg. mContext is used only to locate the
     * avatar file.
     */
    public JSONObject handleData(Context mContext,IdentityCardInfo idCard, String errMsg){

        JSONObject retval =new JSONObject();

        if (idCard != null) {
            JSONObject jb =new JSONObject();
            jb.put("englishname",idCard.englishName);
            jb.put("sex",idCard.gender);
            jb.put("name",idCard.name);
            jb.put("birth",idCard.birth);
            jb.put("nation",idCard.nation);
            jb.put("cardNo",idCard.idNumber);
            jb.put("certorg",idCard.issuingAuthority);
            jb.put("certver",idCard.cardVersion);
            jb.put("period",idCard.validPeriod);
            jb.put("passNum",idCard.travelPermitNumber);
            jb.put("visaNum", idCard.visaCount);
            jb.put("certtype",idCard.cardType);

            // fingerprintData is the photo source here; when it is null, avatar is an empty
            // string.
            byte[] wlt = idCard.fingerprintData;
            if (wlt != null) {
                // The file is named after the card number, so reading the same card again
                // overwrites the same PNG.
                String avatarPath = mContext.getExternalFilesDir(null) + "/" + idCard.idNumber + ".png";
                // Buffer for 102 × 126 pixels at 3 bytes each: 12,852 × 3 = 38,556 bytes, matching
                // the size passed to createMyBitmap below.
                byte[] rgb = new byte[102 * 126 * 3];
                byte[] bmp = null;
                try {
                    // Only a return of 1 keeps rgb as the image; any other result, or an
                    // exception, leaves bmp null and avatar empty.
                    int result = JniCall.Huaxu_Wlt2Bmp(wlt, rgb, 708);
                    if (result == 1) {
                        bmp = rgb;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (bmp != null) {
                    int configWidth = 102;
                    int configHeight = 126;
                    Bitmap tmpBitmap = MyBitmap.createMyBitmap(bmp, configWidth, configHeight);
                    File file = new File(avatarPath);//将要保存的图片文件
                    // try-with-resources closes the stream even when writing fails; avatar gets
                    // the path only after compress and flush return without an IOException.
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                        tmpBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        bos.flush();
                        jb.put("avatar",avatarPath);
                    } catch (FileNotFoundException e) {
                        jb.put("avatar","");
                        e.printStackTrace();
                    } catch (IOException e) {
                        jb.put("avatar","");
                        e.printStackTrace();
                    }
                } else {
                    jb.put("avatar","");
                }
            } else {
                jb.put("avatar","");
            }
            retval.put("status", true);
            retval.put("data", jb);
            retval.put("msg", "获取身份证信息成功");
        } else {
            retval.put("status", false);
            retval.put("data",null);
            retval.put("msg", errMsg);
        }
        return retval;
    }


    /**
     * Codes 1 to 57 map to names; any other value, including every negative byte, returns the
     * failure string.
     */
    public static String getNation(byte nationCode) {
        switch(nationCode) {
            case 1:
                return "汉族";
            case 2:
                return "蒙族";
            case 3:
                return "回族";
            case 4:
                return "藏族";
            case 5:
                return "维吾尔族";
            case 6:
                return "苗族";
            case 7:
                return "彝族";
            case 8:
                return "壮族";
            case 9:
                return "布依族";
            case 10:
                return "朝鲜族";
            case 11:
                return "满族";
            case 12:
                return "侗族";
            case 13:
                return "瑶族";
            case 14:
                return "白族";
            case 15:
                return "土家族";
            case 16:
                return "哈尼族";
            case 17:
                return "哈萨克族";
            case 18:
                return "傣族";
            case 19:
                return "黎族";
            case 20:
                return "\u50f3\u50f3\u65cf";
            case 21:
                return "佤族";
            case 22:
                return "畲族";
            case 23:
                return "高山族";
            case 24:
                return "拉祜族";
            case 25:
                return "水族";
            case 26:
                return "东乡族";
            case 27:
                return "纳西族";
            case 28:
                return "景颇族";
            case 29:
                return "柯尔克孜族";
            case 30:
                return "土族";
            case 31:
                return "达斡尔族";
            case 32:
                return "仫佬族";
            case 33:
                return "羌族";
            case 34:
                return "布朗族";
            case 35:
                return "撒拉族";
            case 36:
                return "毛难族";
            case 37:
                return "仡佬族";
            case 38:
                return "锡伯族";
            case 39:
                return "阿昌族";
            case 40:
                return "普米族";
            case 41:
                return "塔吉克族";
            case 42:
                return "怒族";
            case 43:
                return "乌孜别克族";
            case 44:
                return "俄罗斯族";
            case 45:
                return "鄂温克族";
            case 46:
                return "崩龙族";
            case 47:
                return "保安族";
            case 48:
                return "裕固族";
            case 49:
                return "京族";
            case 50:
                return "塔塔尔族";
            case 51:
                return "独龙族";
            case 52:
                return "鄂伦春族";
            case 53:
                return "赫哲族";
            case 54:
                return "门巴族";
            case 55:
                return "珞巴族";
            case 56:
                return "基诺族";
            case 57:
                return "少数民族";
            default:
                return "失败";
        }
    }


}
