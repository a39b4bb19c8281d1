// Stand-in of the uni-app (Weex) host API: the page's callback that a module answers through.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers once; the runtime drops the callback after it. */
    void invoke(Object data);

    /** Answers and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
