// Stand-in of the uni-app (Weex) host API: marks a module method that the page may call.
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /** true: the runtime calls it on the main thread; false: on its bridge thread. */
    boolean uiThread() default true;
}
