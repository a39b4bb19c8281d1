/*
 * Bridges Bluetooth LE scanning, connecting and reading of three medical meters to Weex
 * JavaScript, answering every call through a JSCallback with a JSON object of status, data and
 * msg. The FastBle manager is set up lazily by initBlueTooth, which both init and scan run, so
 * scan works without a prior init. A finished scan stores its result list in scanDeviceList, and
 * connect can only pick devices from that list, so a scan must end before connect is called. After
 * connection, the device's space-stripped name selects one of three subscription methods, which
 * keep pushing readings through the same callback kept alive with invokeAndKeepAlive. The init and
 * scan flags are shared between calls, and disconnect destroys the manager and clears init.
 */
package com.jalvinor.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Weex creates this module per instance, so the fields below are per module object, while
 * BleManager.getInstance returns the one process-wide manager that init, destroy and disconnect
 * act on.
 */
public class BlueToothModule extends WXSDKEngine.DestroyableModule {
    private static final String TAG = "BlueToothModule";
    /**
     * True once BleManager is initialised with the scan rule; only disconnect sets it back to
     * false.
     */
    private boolean init = false;
    /**
     * True from a successful onScanStarted until onScanFinished; scanDevice reads it to refuse
     * overlapping scans.
     */
    private boolean scan = false;
    private Application application = null;
    /**
     * Last finished scan result, null until the first scan ends in this module; each new scan
     * replaces it, so connect cannot reach devices seen only in earlier scans.
     */
    private List<BleDevice> scanDeviceList;
    // 定义要申请的权限编号
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 100;


    /**
     * Obtains the process Application by reflection on ActivityThread and caches it; if reflection
     * throws, the trace is printed, null is returned and the lookup is retried on the next call.
     */
    private Application getApplication() {
        if (this.application == null) {
            try {
                Class<?> activityThreadClass =
                        Class.forName("android.app.ActivityThread");
                // currentActivityThread is static, hence the null receiver; its result is the
                // receiver for currentApplication on the next line.
                Object activityThread = activityThreadClass.getDeclaredMethod("currentActivityThread").invoke(null);
                Object app = activityThreadClass.getDeclaredMethod("currentApplication").invoke(activityThread);
                this.application = (Application) app;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.application;
    }

    /**
     * Initialises BleManager once, and again after disconnect, but checks location permission again
     * on every call.
     */
    public void initBlueTooth() {
        if (!this.init) {
            BleManager.getInstance().init(this.getApplication());
            BleManager.getInstance().enableLog(true);

            // Connections use autoConnect false, a scan stops after 5000 ms, and only devices
            // whose names match an AllDEVICE entry are reported; the true argument selects
            // FastBle's fuzzy name matching.
            BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                    .setAutoConnect(false)      // 连接时的autoConnect参数
                    .setScanTimeOut(5000)     // 设置扫描超时时间
                    .setDeviceName(true, BleConfig.AllDEVICE)
                    .build();

            // Must run before any scan, because BleManager.scan applies the rule stored here.
            BleManager.getInstance().initScanRule(scanRuleConfig);

            // Turning the adapter on is asked for only inside the init block. Later calls ask again
            // only after disconnect.
            if (!BleManager.getInstance().isBlueEnable()) {
                BleManager.getInstance().enableBluetooth();
            }
            this.init = true;
        }

        // Requires the Weex instance's context to be an Activity; any other context makes this
        // cast throw.
        Activity context = (Activity) this.mWXSDKInstance.getContext();
        // Runtime permission checks exist only from API 23; older systems grant it at install
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous and its result is not awaited; the answer goes to
                // the Activity's onRequestPermissionsResult with request code 100.
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }
        }


    }


    /**
     * Answers status false when ACCESS_COARSE_LOCATION is missing, after firing the same
     * asynchronous request as initBlueTooth, and true when granted or below API 23. The answer
     * reflects the state before the user responds to the dialog, so JS must call again to learn
     * the outcome.
     */
    @JSMethod(uiThread = false)
    public void checkPermission(JSONObject param, JSCallback callback) {
        Activity context = (Activity) this.mWXSDKInstance.getContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_ACCESS_COARSE_LOCATION);

                JSONObject res = new JSONObject();
                res.put("status", false);
                res.put("data", null);
                res.put("msg", "位置权限未授权");
                callback.invoke(res);
            } else {
                JSONObject res = new JSONObject();
                res.put("status", true);
                res.put("data", null);
                res.put("msg", "位置权限已授权");
                callback.invoke(res);
            }
        } else {
            JSONObject res = new JSONObject();
            res.put("status", true);
            res.put("data", null);
            res.put("msg", "位置权限已授权");
            callback.invoke(res);
        }
    }

    /**
     * Answers status true as soon as initBlueTooth returns; neither the permission state nor
     * whether Bluetooth was switched on is reflected in the answer.
     */
    @JSMethod(uiThread = false)
    public void init(JSONObject param, final JSCallback callback) {
        this.initBlueTooth();
        JSONObject res = new JSONObject();
        res.put("status", true);
        res.put("data", null);
        res.put("msg", "初始化成功");
        callback.invoke(res);
    }


    @JSMethod(uiThread = false)
    public void scan(JSONObject param, final JSCallback callback) {
        Log.e("BLUE", "执行扫描");
        // Each call starts a new thread that first ensures BleManager is initialised and then
        // starts the scan, so the bridge call returns before any scan message.
        new Thread() {
            @Override
            public void run() {
                initBlueTooth();
                scanDevice(callback);
            }
        }.start();
    }

    /**
     * 开始扫描设备
     */
    public void scanDevice(final JSCallback callback) {
        // One result object is shared by the refusal, start and end messages; each path overwrites
        // status, data and msg before invoking.
        final JSONObject result = new JSONObject();

        // Refuses a second scan while one is running. The flag is set in onScanStarted when the scan
        // started and cleared in onScanFinished.
        if (this.scan) {
            JSONObject data = new JSONObject();
            data.put("type", "scan");
            data.put("state", "error");
            // An empty devices map keeps the same data shape as the end message.
            data.put("devices", new HashMap<>());
            result.put("status", false);
            result.put("data", data);
            result.put("msg", "请勿重复扫描");
            callback.invoke(result);
            return;
        }

        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                scan = success;
                JSONObject data = new JSONObject();
                data.put("type", "scan");
                data.put("state", "start");
                result.put("status", success);
                result.put("data", data);
                result.put("msg", "开始寻找设备");
                // Kept alive so the same callback can still deliver the end message from
                // onScanFinished.
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {

            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                scan = false;
                // Stores the full list, including entries whose names collapse together below, for
                // connect to search.
                scanDeviceList = scanResultList;
                // Keyed by space-stripped name, so devices sharing a name leave one entry and the
                // later one wins; two Yuwell Glucose meters yield a single MAC.
                Map<String, String> devices = new HashMap<>();
                for (BleDevice device : scanResultList) {
                    String name = StringUtil.replaceBlank(device.getName());
                    devices.put(name, device.getMac());
                }
                JSONObject data = new JSONObject();
                data.put("type", "scan");
                data.put("state", "end");
                data.put("devices", devices);
                result.put("status", true);
                result.put("data", data);
                result.put("msg", "扫描结束");
                // Plain invoke closes the callback, ending this scan's messages.
                callback.invoke(result);
            }
        });
    }

    /**
     * 取消扫描
     */
    @JSMethod(uiThread = false)
    public void cancelScan(final JSCallback callback) {
        // Answers success at once; the scan flag is cleared only when onScanFinished runs, so
        // scanDevice may still refuse a new scan until then.
        BleManager.getInstance().cancelScan();
        JSONObject res = new JSONObject();
        res.put("status", true);
        res.put("data", null);
        res.put("msg", "取消扫描成功");
        callback.invoke(res);
    }

    /**
     * 连接设备
     */
    @JSMethod(uiThread = false)
    public void connect(JSONObject param, final JSCallback callback) {
        // Shared by the early refusals and every connection callback below; each overwrites its
        // keys before invoking.
        final JSONObject result = new JSONObject();
        if (param == null || (!param.containsKey("mac") && !param.containsKey("name"))) {
            result.put("status", false);
            result.put("data", null);
            result.put("msg", "参数异常");
            callback.invoke(result);
            return;
        }

        if (!param.containsKey("mac") && !param.containsKey("name")) {
            result.put("status", false);
            result.put("data", null);
            result.put("msg", "参数异常");
            callback.invoke(result);
            return;
        }

        // When both keys are given, mac wins and name is ignored.
        boolean byMac = param.containsKey("mac");
        BleDevice device = null;

        // Read once into a local, so a scan finishing during the search cannot replace the list
        // under the loop.
        List<BleDevice> scanDeviceList = this.scanDeviceList;

        // Null means no scan has finished yet in this module, so there is nothing to connect to.
        if (scanDeviceList == null) {
            result.put("status", false);
            result.put("data", null);
            result.put("msg", "未找到设备");
            callback.invoke(result);
            return;
        }

        // The first match wins. MACs are compared exactly as strings; names are compared after
        // whitespace stripping, so JS must pass the spaceless form that scan reported, e.g.
        // YuwellGlucose.
        for (BleDevice dev : scanDeviceList) {
            String name = StringUtil.replaceBlank(dev.getName());
            if (byMac && dev.getMac().equals(param.getString("mac"))) {
                device = dev;
                break;
            } else if (!byMac && name.equals(param.getString("name"))) {
                device = dev;
                break;
            }
        }
        if (device == null) {
            result.put("status", false);
            result.put("data", null);
            result.put("msg", "未找到设备");
            callback.invoke(result);
            return;
        }
        BleManager.getInstance().connect(device, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                JSONObject data = new JSONObject();
                data.put("type", "connect");
                data.put("state", "start");
                result.put("status", true);
                result.put("data", data);
                result.put("msg", "正在连接设备");
                // Kept alive because a success, failure or disconnect message follows on the same
                // callback.
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                JSONObject data = new JSONObject();
                data.put("type", "connect");
                data.put("state", "fail");
                result.put("status", true);
                result.put("data", data);
                result.put("msg", "连接失败");
                // Failure is reported through data.state fail while status stays true; the plain
                // invoke closes the callback.
                callback.invoke(result);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                JSONObject data = new JSONObject();
                data.put("type", "connect");
                data.put("state", "success");
                result.put("status", true);
                result.put("data", data);
                result.put("msg", "连接成功");
                // Kept alive because the chosen subscription method sends its messages and
                // readings through this same callback.
                callback.invokeAndKeepAlive(result);
                // The space-stripped name picks the subscription; a device matching none of the
                // three names stays connected but gets no subscription.
                String name = StringUtil.replaceBlank(bleDevice.getName());
                if (name.equals(BleConfig.PRESS_DEVICE_NAME)) {
                    bloodPressureNotify(bleDevice, callback);
                }
                if (name.equals(BleConfig.GLUCOSE_DEVICE_NAME)) {
                    glucoseNotify(bleDevice, callback);
                }
                if (name.equals(BleConfig.OXYGEN_DEVICE_NAME)) {
                    oxygenNotify(bleDevice, callback);
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                JSONObject data = new JSONObject();
                data.put("type", "connect");
                data.put("state", "disconnect");
                result.put("status", true);
                result.put("data", data);
                result.put("msg", "连接已经断开了");
                // Plain invoke closes the callback that the subscription messages were also using.
                callback.invoke(result);
            }
        });

    }

    /**
     * 断开所有设备连接
     */
    @JSMethod(uiThread = false)
    public void disconnect(JSONObject param, final JSCallback callback) {
        JSONObject result = new JSONObject();
        // Disconnects every connected device, not only one chosen by param.
        BleManager.getInstance().disconnectAllDevice();
        // The init flag is cleared, so a later initBlueTooth runs BleManager.init and the scan rule
        // setup again.
        BleManager.getInstance().destroy();
        this.init = false;
        result.put("status", true);
        result.put("data", null);
        result.put("msg", "连接断开成功");
        callback.invoke(result);
    }

    /**
     * 血压计通知
     */
    public void bloodPressureNotify(final BleDevice bleDevice, final JSCallback callback) {
        // Blood pressure subscribes with indicate, while the other two meters use notify.
        final String uuid_service = BleConfig.blood_pressure_service_uuid.toString();
        final String uuid_indicate = BleConfig.blood_pressure_indicate_uuid.toString();
        // One result object is reused for every message this subscription sends.
        final JSONObject result = new JSONObject();
        BleManager.getInstance().indicate(bleDevice, uuid_service, uuid_indicate, new BleIndicateCallback() {
            @Override
            public void onIndicateSuccess() {
                JSONObject data = new JSONObject();
                data.put("type", "notify");
                data.put("state", "success");
                result.put("status", true);
                result.put("data", data);
                result.put("msg", "打开通知成功");
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onIndicateFailure(BleException exception) {
                JSONObject data = new JSONObject();
                data.put("type", "notify");
                data.put("state", "fail");
                data.put("uuid_service", uuid_service);
                data.put("uuid_indicate", uuid_indicate);
                result.put("status", true);
                result.put("data", data);
                result.put("msg", exception.getDescription());
                // Kept alive like the success path, so the callback remains open after a failed
                // subscription; the data carries both UUID strings.
                callback.invokeAndKeepAlive(result);
            }

            // Each value is one byte at a fixed offset, read unsigned, e.g. 0x8C gives 140 instead
            // of -116; a packet shorter than 15 bytes makes data[14] throw
            // ArrayIndexOutOfBoundsException and no reading is sent.
            @Override
            public void onCharacteristicChanged(byte[] data) {
                //收缩压
                int systolic = StringUtil.byte2Int(data[1]);
                //舒张压
                int diastolic = StringUtil.byte2Int(data[3]);
                // 平均压力
                int meanAp = StringUtil.byte2Int(data[5]);
                //脉搏率 pulse rate
                int pulse = StringUtil.byte2Int(data[14]);

                JSONObject result_data = new JSONObject();
                result_data.put("type", "notify");
                result_data.put("state", "change");
                result_data.put("device", StringUtil.replaceBlank((bleDevice.getName())));
                result_data.put("systolic", systolic);
                result_data.put("meanAp", meanAp);
                result_data.put("diastolic", diastolic);
                result_data.put("pulse", pulse);
                result_data.put("char_data", data);
                result.put("status", true);
                result.put("data", result_data);
                result.put("msg", "数值改变通知");
                callback.invokeAndKeepAlive(result);
            }
        });
    }

    /**
     * 血糖仪通知
     */
    public void glucoseNotify(final BleDevice bleDevice, final JSCallback callback) {
        final String uuid_service = BleConfig.glucose_service_uuid.toString();
        final String uuid_indicate = BleConfig.glucose_indicate_uuid.toString();
        final JSONObject result = new JSONObject();
        // Subscribes through notify on the glucose characteristic; the same callback then receives
        // success or failure followed by a reading per packet.
        BleManager.getInstance().notify(bleDevice, uuid_service, uuid_indicate, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                JSONObject data = new JSONObject();
                data.put("type", "notify");
                data.put("state", "success");
                result.put("status", true);
                result.put("data", data);
                result.put("msg", "打开通知成功");
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                JSONObject data = new JSONObject();
                data.put("type", "notify");
                data.put("state", "fail");
                data.put("uuid_service", uuid_service);
                data.put("uuid_indicate", uuid_indicate);
                result.put("status", true);
                result.put("data", data);
                result.put("msg", exception.getDescription());
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                JSONObject result_data = new JSONObject();
                result_data.put("type", "notify");
                result_data.put("state", "change");
                result_data.put("device", StringUtil.replaceBlank(bleDevice.getName()));
                // Any parse failure, such as a packet under 10 bytes, reports glucose 0 instead of
                // aborting the message.
                try {
                    result_data.put("glucose", StringUtil.glucoseBytes2Dec(data));
                } catch (Exception e) {
                    result_data.put("glucose", 0);
                }
                result_data.put("char_data", data);
                result.put("status", true);
                result.put("data", result_data);
                result.put("msg", "数值改变通知");
                callback.invokeAndKeepAlive(result);
            }
        });
    }

    /**
     * 血氧仪通知
     */
    public void oxygenNotify(final BleDevice bleDevice, final JSCallback callback) {
        final String uuidService = BleConfig.oxygen_service_uuid.toString();
        final String uuidIndicate = BleConfig.oxygen_indicate_uuid.toString();
        final JSONObject result = new JSONObject();
        // Subscribes through notify on 0xffe4, the oxygen characteristic; readings arrive as
        // packets scanned for a header by getOxygen.
        BleManager.getInstance().notify(bleDevice, uuidService, uuidIndicate, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                JSONObject data = new JSONObject();
                data.put("type", "notify");
                data.put("state", "success");
                result.put("status", true);
                result.put("data", data);
                result.put("msg", "打开Notify通知成功");
               callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                JSONObject data = new JSONObject();
                data.put("type", "notify");
                data.put("state", "fail");
                result.put("status", true);
                result.put("data", data);
                result.put("msg", exception.getDescription());
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Null means the packet lacked the header followed by three more bytes; such
                // packets send nothing to JS.
                Map<String, Integer> oxygenData = StringUtil.getOxygen(data);
                if(oxygenData != null){
                    // A missing key is reported as 0.
                    Integer pr = oxygenData.containsKey("pr") ? oxygenData.get("pr") : Integer.valueOf(0);
                    Integer spo = oxygenData.containsKey("spo") ? oxygenData.get("spo") : Integer.valueOf(0);
                    JSONObject result_data = new JSONObject();
                    result_data.put("type", "notify");
                    result_data.put("state", "change");
                    result_data.put("device", StringUtil.replaceBlank(bleDevice.getName()));
                    result_data.put("pr", pr);
                    result_data.put("spo", spo);
                    result_data.put("char_data", data);
                    result.put("status", true);
                    result.put("data", result_data);
                    result.put("msg", "Notify数值改变通知");
                    callback.invokeAndKeepAlive(result);
                }
            }
        });
    }


    /**
     * Leaves connections and the shared BleManager untouched when the Weex instance is destroyed;
     * only disconnect releases them.
     */
    @Override
    public void destroy() {

    }
}
