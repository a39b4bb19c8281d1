// Replaces FastBle (com.clj.fastble), which is not to be had: which devices a scan keeps, how long it
// runs, and the autoConnect flag of the connections.
package com.clj.fastble.scan;

public class BleScanRuleConfig {
    private boolean autoConnect = false;
    private long scanTimeOut = 10000;
    private boolean fuzzy = false;
    private String[] deviceNames = new String[0];

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /** No names: every device. Otherwise the name equals one of them, or contains one when fuzzy. */
    public boolean matches(String name) {
        if (deviceNames.length == 0) {
            return true;
        }
        for (String deviceName : deviceNames) {
            if (name != null && (fuzzy ? name.contains(deviceName) : name.equals(deviceName))) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long scanTimeOut) {
            config.scanTimeOut = scanTimeOut;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names == null ? new String[0] : names;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
