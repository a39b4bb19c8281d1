/*
 * Returns the process Application and caches it in a static field that LocalApplicationLoader also
 * writes. It first calls ActivityThread.currentApplication through reflection on the calling
 * thread. If that gives null, it posts the loader to the main looper and waits on the shared lock
 * for up to 2000 ms for the loader to notify. The result can still be null after the timeout.
 */
package com.pelvobex.mid.util;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

/**
 * 获取Application
 */
public class GetApplication {
	static Application 	application;
	static final Object lock = new Object();

	private static Runnable loaderTask = new LocalApplicationLoader();

	public static Application getApplication()
	{
		if (application!=null){
			return application;
		}

		//获取application
		application = getLocalApplication();

		//获取不到，通Handler来完成获取
		if(application == null){
			// The retry runs the same reflective lookup on the main thread.
			new Handler(Looper.getMainLooper()).post(loaderTask);
			synchronized (lock) {
				try {
					// The loader may have run already; then its notify has come and gone.
					if (application == null)
						lock.wait(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		return application;
	}

	static Application getLocalApplication()
	{
		Class<?> mainClazz = null;

		try {
			mainClazz = Class.forName("android.app.ActivityThread");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		if (mainClazz == null) {
			return null;
		}

		try {
			Method getappMethod = mainClazz.getMethod("currentApplication");
			if (getappMethod == null) {
				return null;
			}
			// currentApplication is static, so the target passed to invoke is ignored.
			return (Application) getappMethod.invoke(mainClazz);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
