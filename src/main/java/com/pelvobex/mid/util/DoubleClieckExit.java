/*
 * Intercepts the back key so the activity finishes only when back is pressed twice within two
 * seconds. newInstance reuses one static instance per activity, so the last press time survives
 * between key events. The first press shows a short toast. A second press within 2000 ms cancels
 * the toast, finishes the activity and clears the static instance.
 */
package com.pelvobex.mid.util;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * <p>
 * Mainactivity中重写onKeyDown方法，代码如下
 * DoubleClieckExit.newInstance(this).onKeyDown(keyCode, event)
 */
public class DoubleClieckExit {

	private Toast toast;

	private long lastBackPressTime = 0;

	private Activity activity;

	private static DoubleClieckExit instance;

	// 私有化构造方法
	private DoubleClieckExit(Activity activity) {
		this.activity = activity;
	}

	// 创建实例：同一个Activity复用同一个实例，以记住上次按返回键的时间
	public static DoubleClieckExit newInstance(Activity activity) {
		// A different activity gets a fresh instance, so its press time starts from zero.
		if (instance == null || instance.activity != activity) {
			instance = new DoubleClieckExit(activity);
		}
		return instance;
	}

	/**
	 *
	 * <p>
	 * 描述：判断双击退出事件
	 *
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long currentTime = System.currentTimeMillis();
			// The gap is in milliseconds. With presses at 10000 and 11500 the gap is 1500, so the
			// activity finishes. With presses at 10000 and 12500 the gap is 2500, so the toast
			// shows again.
			if ((currentTime - lastBackPressTime) > 2000) {
				if (toast == null) {
					toast = Toast
							.makeText(activity, "\u518d\u6309\u4e00\u6b21\u8fd4\u56de\u952e\u9000\u51fa", Toast.LENGTH_SHORT);
				}
				// 显示
				toast.show();
			} else {
				toast.cancel();
				toast = null;
				activity.finish();
				instance = null;
			}
			lastBackPressTime = currentTime;
			// Returning true consumes the back key, so the system does not close the activity on
			// the first press.
			return true;
		}
		return false;
	}
}
