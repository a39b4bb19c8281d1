// Replaces FastBle (com.clj.fastble), which is not to be had: why a BLE step failed.
package com.clj.fastble.exception;

public class BleException {
    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
