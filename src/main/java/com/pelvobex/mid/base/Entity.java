/*
 * Serializable base type carrying an int id that only subclasses and package code can set.
 */
package com.pelvobex.mid.base;

import java.io.Serializable;

public abstract class Entity implements Serializable {
    private int id;

    public int getId() {
        return id;
    }

    protected void setId(int id) {
        this.id = id;
    }
}
