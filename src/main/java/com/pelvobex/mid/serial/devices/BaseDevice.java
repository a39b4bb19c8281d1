/*
 * Base device entity with a no-argument constructor; its static getType returns -1 by default.
 */
package com.pelvobex.mid.serial.devices;

import com.pelvobex.mid.base.Entity;

/**
 * 基础设备
 * 
 * @see com.pelvobex.mid.base.Entity
 */
public class BaseDevice extends Entity {

	public BaseDevice() {

	}

	public static int getType() {
		return -1;
	}
}
