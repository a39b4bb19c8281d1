/*
 * Single-method listener that receives either decoded card data or an error message.
 */
package com.jalvinor.idcard;

import com.pelvobex.SYDReader.IdentityCardInfo;

public interface CallBack {
    void handleData(IdentityCardInfo idCard,String errMsg);
}
