package com.jalvinor.idcard;

import com.pelvobex.SYDReader.IdentityCardZ;

public interface CallBack {
    /**
     * Called with a decoded card and a null errMsg, or with a null card and an error message.
     */
    void handleData(IdentityCardZ idCard,String errMsg);
}
