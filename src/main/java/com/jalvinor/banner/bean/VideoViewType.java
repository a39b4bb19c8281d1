/*
 * Two video view types, FULL and CENTER.
 */
package com.jalvinor.banner.bean;

public enum VideoViewType {
    FULL, CENTER
}
