/*
 * Serializable holder for one health plan: its type code, this-week or past flag, lock state and a
 * reminder, each with a plain getter and setter.
 */
package com.jalvinor.banner.bean;

import java.io.Serializable;

public class PlanBean implements Serializable {

    private int healthPlanType;//0:常规方案 1：高血压方案 2：糖尿病方案  3：心脏健康方案
    private boolean isWeek;//true： 本周方案， false:历史方案
    // 上锁  false:解锁（用户已提交健康档案且信息已完善，可进入方案）  true:上锁（提交了健康档案，还未完善信息， 拨打400是否填写信息）
    //上锁的不显示提醒
    private boolean lock;
    /**
     * Typed as Object, so callers must cast it, and nothing here limits what it holds.
     */
    private Object remind;

    public void setHealthPlanType(int healthPlanType) {
        this.healthPlanType = healthPlanType;
    }

    public int getHealthPlanType() {
        return healthPlanType;
    }

    public boolean getIsWeek() {
        return isWeek;
    }

    public void setIsWeek(boolean isWeek) {
        this.isWeek = isWeek;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public void setRemind(Object remind) {
        this.remind = remind;
    }

    public Object getRemind() {
        return remind;
    }
}
