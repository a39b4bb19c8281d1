/*
 * Turns card codes into display names: gender is mapped here, and nation goes through a new Reader
 * on each call.
 */
package com.pelvobex.SYDReader;

import com.pelvobex.mid.Reader;

/**
 * 证件代码的名称：性别、民族
 */
public final class CodeDictionary {

	/**
	 * 性别代码：1 男，2 女，其它 未知
	 */
	public static String getGenderName(int code) {
		switch (code) {
		case 1:
			return "男";
		case 2:
			return "女";
		default:
			return "未知";
		}
	}

	/**
	 * 民族代码的名称，用 Reader 的民族表
	 */
	public static String getNationName(int code) {
		return new Reader().getNationString(code);
	}
}
