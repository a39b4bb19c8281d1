/*
 * Manages one BLE link to a reader: it checks BLE support, scans, connects by address, sends
 * framed commands through a write characteristic and collects replies. initialize must run first,
 * because it records the context and callback, probes the adapter and creates the scan and GATT
 * callbacks. sendCommand splits a frame into 20-byte writes and then blocks in the BLECommand held
 * in mCmd until a reply, an error or a timeout arrives; receiveData or transmitApdu then read that
 * reply. Only one command can be in flight, because mCmd must be null before a new one is created,
 * and the paths that finish a command clear mCmd under the object lock. State changes are reported
 * as numeric codes through the device callback.
 */
package com.pelvobex.SYDReader.hodble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.pelvobex.SYDReader.UsbDataListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class BleDevice
{
	/**
	 * Internal return codes of connect3, startScan and stopScanImpl, which the public methods turn
	 * into booleans.
	 */
	private static final int CYS_SUCCESS = 1;
	private static final int CYS_ERROR = -1;
	private static final int CYS_BLENOTSUPPORT = -2;
	private static final int CYS_BUSY = -3;
	
	public static final int BLE_SPEED_HIGH = 1;
	public static final int BLE_SPEED_NORMAL = 2;
	public static final int BLE_SPEED_LOW = 3;
	
	public static final int BLE_DISTANCE_IMMEDIATE = 1;
	public static final int BLE_DISTANCE_NEAR = 2;
	public static final int BLE_DISTANCE_MIDDLE = 3;
	public static final int BLE_DISTANCE_FAR = 4;
	
	static String TAG = BleDevice.class.getName();
	Context mContext = null;
	
	/**
	 * An untyped list of BluetoothDevice objects. startScan and disconnect2 clear it, and connect3
	 * searches it by address.
	 */
	List mDevList = new ArrayList();
	BluetoothGattCallback mBluetoothGattCallback = null;
	private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
	BLEDeviceCallback mDeviceCallback;
	BluetoothGatt mGatt = null;
	BluetoothGattCharacteristic mWriteCharacteristic = null;
	BluetoothGattCharacteristic mNotifyCharacteristic = null;
	
	String mDevAddress = "";
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mIsSupportBLE = false;
	
	ConnectTimeoutTask mStopTask;
	boolean mIsDebug = true;
	private Timer mTimer = new Timer();
	private boolean mIsScanning = false;
	/**
	 * Flow flag for chunked writes: sendCommand sets it to false before each chunk and waits for
	 * it to be true before writing the next one.
	 */
	boolean mWriteFinish = true;
	private BleChannel mBleChannel;
	
	
	
	private UsbDataListener mListener;
	
	protected SharedPreferences mConfig = null;
	
	/**
	 * The command in flight. While it is non-null, createCommandObject refuses to start another
	 * command.
	 */
	BLECommand mCmd = null;
	Handler mVerifyHandler = new Handler();
	private Handler mStopScanHandler = new Handler();
	
	/**
	 * Produces two uppercase hex digits per byte with no separator, so {0x0A, 0xFF} gives "0AFF".
	 */
	public static String byteArrayToString(byte[] byteArray) 
	{ 
		String strTemp = ""; 
		for (int i = 0; i < byteArray.length; i++) 
		{ 
			String hexStr = Integer.toHexString(byteArray[i] & 0xff); 
			if (hexStr.length() == 1) 
			{ 
				hexStr = "0".concat(hexStr); 
			} 
			strTemp = strTemp.concat(hexStr.toUpperCase()); 
		} 
		return strTemp;
	}
	
	public boolean connect(String address)
	{
		synchronized(this){
			mDevAddress = address;
		}
		// Also returns true when connect3 only started a scan, so true means a connection was
		// started or scheduled, not that the link is up.
		int rc = connect3();
		if(rc == CYS_SUCCESS)
			return true;
		else 
			return false;
	}
	
	public BleDevice()
	{
	}
	
	protected void connect2(BluetoothDevice dev)
	{
		boolean blNeedConnect;
		
		synchronized(this)
		{
			// Connects only when an address is set and no GATT exists, so a device reported again
			// does not open a second connection.
			blNeedConnect = (mDevAddress.length() > 1) && (mGatt == null);
		}
		
		// The connect work is posted to the UI thread, which requires mContext to be an Activity.
		if (blNeedConnect)
		{
			
			((Activity)mContext).runOnUiThread(new ConnectRunnable(this, dev));
		}
	}
	protected int connect3()
	{
		if (!mIsSupportBLE)
		{
			if (mDeviceCallback != null)
			{
				mDeviceCallback.onDeviceStateChange(11);
			}
			return CYS_BLENOTSUPPORT;
		}
		
		// Any running scan and any open GATT are dropped first, so the new attempt starts with
		// neither active.
		stopScanImpl();
		processDisconnect();
		// Devices that the system already has connected over GATT are checked first; the list from
		// the last scan is searched only when none of them matches.
		List<BluetoothDevice> connectedDevices =  mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);

		BluetoothDevice connectedDevice = null;
		if(connectedDevices!=null)
		{
			for(BluetoothDevice device : connectedDevices)
			{
				if(device.getAddress().equals(mDevAddress)) 
				{
					connectedDevice = device;
					break;
				}
			}
		}
		
		if(connectedDevice == null)
		{
			for(Object dev : mDevList)// 遍历蓝牙列表
			{
				if (((BluetoothDevice)dev).getAddress().equals(mDevAddress))
				{
					connectedDevice = (BluetoothDevice)dev;
					break;
				}
			}
		}
		
		if (connectedDevice == null)//蓝牙列表中没有找到对应的设备，重新搜索
		{
			// For an address that is not known, a fresh scan is started and ConnectTimeoutTask is
			// scheduled 20 s later; the actual connection is then made outside this method.
			int rc = startScan();
			if (rc != CYS_SUCCESS) 
			{
				processDisconnect();
				return rc;
			}
			
			mStopTask = new ConnectTimeoutTask(this);
			mTimer.schedule(mStopTask, 20*1000);
			
		} else {
			BluetoothGatt gatt = connectedDevice.connectGatt(mContext,false, mBluetoothGattCallback);
			if (gatt == null) {
				processDisconnect();
				if (mIsDebug) {
					Log.i(TAG, "call connectGatt() failed, devAddr = " + mDevAddress);
				}
				if (mDeviceCallback != null) {
					mDeviceCallback.onDeviceStateChange(2);
				}
				return CYS_ERROR;
			} else {
				// Neither characteristic is assigned here, so createCommandObject keeps refusing
				// commands until both have been set.
				mGatt = gatt;
				if (mIsDebug) {
					Log.i(TAG, "call connectGatt() success, devAddr = " + mDevAddress);
				}
			}
			
		}
		return CYS_SUCCESS;
	}
	
	protected BLECommand createCommandObject()
	{
		synchronized (this)
		{
			// Returns null and creates nothing when the link or either characteristic is missing,
			// or when mCmd is still held by an earlier command. A non-null result is the new mCmd.
			if ((mGatt == null) || (mWriteCharacteristic == null) || (mNotifyCharacteristic == null))
			{
				if (mIsDebug)
				{
					if (mGatt == null)
					{
						Log.i(TAG, mDevAddress + " mGatt == null");
					}
					else
					{
						Log.i(TAG, mDevAddress + " mWriteCharacteristic == null || mNotifyCharacteristic == null");
					}
				}
				return null;
			}
			else
			{
				if (mCmd != null)
				{
					if (mDeviceCallback != null)
					{
						mDeviceCallback.onDeviceStateChange(17);
					}
					
					if (mIsDebug)
					{
						Log.i(TAG, mDevAddress + " STATE_BLE_BUSY");
					}
					
					return null;
				}
				else
				{
					mCmd = new BLECommand(mListener);
					if (mCmd == null)
					{
						if (mIsDebug)
						{
							Log.i(TAG, mDevAddress + " new BLECommand() failed");
						}
					}
					return mCmd;
					
				}
			}
		}
	}
	public void disconnect2()
	{
		// Cancels any pending connect timeout, so that it cannot act after this explicit
		// disconnect.
		if (mStopTask != null)
		{
			mStopTask.cancel();
		}
		
		processDisconnect();
		
		synchronized(this)
		{
			mDevList.clear();
			
			if (mDeviceCallback != null)
			{
				mDeviceCallback.onDeviceStateChange(3);
			}
		}
	}
	
	public BleChannel getBleChannel()
	{
		return this.mBleChannel;
	}
	
	public boolean initialize(Context context, BLEDeviceCallback callback)
	{
		mContext = context;
		mDeviceCallback = callback;
		
		// The support check also creates the scan and GATT callbacks. When the check fails, those
		// callbacks stay null and later scan or connect calls are refused through mIsSupportBLE.
		mIsSupportBLE = isBleSupported();
		
		mConfig = mContext.getSharedPreferences("com.hod.ble.seid_config", Context.MODE_PRIVATE);
		mBleChannel = new BleChannel(this);
		
		return mIsSupportBLE;
	}
	
	protected boolean isBleSupported()
	{
		PackageManager pm = this.mContext.getPackageManager();
		if (!pm.hasSystemFeature("android.hardware.bluetooth_le"))//判断此Android硬件设备是否支持BLE
		{
			if (mDeviceCallback != null)
			{
				mDeviceCallback.onDeviceStateChange(11);
			}
			return false;
		}
		
		if (mBluetoothManager == null)
		{
			mBluetoothManager = (BluetoothManager) mContext.getSystemService("bluetooth");//获取系统中BluetoothManager引用，并赋值给mBluetoothManager
			if (mBluetoothManager == null) {
				
				if(mDeviceCallback != null)
				{
					mDeviceCallback.onDeviceStateChange(11);
				}
				return false;
			}
		}
		
		mBluetoothAdapter = mBluetoothManager.getAdapter(); //获取系统中BluetoothAdapter的引用
		// An adapter that exists but is switched off counts as unsupported. mIsSupportBLE is set
		// only in initialize, so initialize must run again after Bluetooth is turned on.
		if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
			if (mDeviceCallback != null)
			{
				mDeviceCallback.onDeviceStateChange(12);
			}
			return false;
		}
		
		mLeScanCallback = new LeScanListener(this);
		mBluetoothGattCallback = new GattCallbackImpl(this);
		
		return true;
	}
	
	protected void processDisconnect()
	{
		synchronized (this) 
		{
			if (mGatt != null)
			{
				// The GATT is disconnected, closed and dropped, and both characteristics are
				// cleared, all under the lock, so createCommandObject never sees a partial state.
				mGatt.disconnect();
				mGatt.close();
				mGatt = null;
			}
			
			mWriteCharacteristic = null;
			mNotifyCharacteristic = null;
		}
	}
	
	/**
	 * 获得数据并将数据放到传入的byteBuf中
	 * @param byteBuf 传出参数
	 * @return int 返回0表示获取失败，其他则返回data的长度
	 */
	public int receiveData(byte[] byteBuf){
		
		try {
			// Reads the finished reply and releases mCmd whether or not data came back. byteBuf
			// must hold data.length bytes, and any exception, such as a null mCmd or a short
			// buffer, yields 0.
			byte[] data = mCmd.getResultData();
			synchronized (this)
			{
				mCmd = null;
			}
			if(data == null)
			{
				Log.i("BLE_TRANAMIT", "mCmd.getResultData failed");
				return 0;
			}
			System.arraycopy(data, 0, byteBuf, 0, data.length);
			return data.length;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		
	}
	
	/**
	 * 获得接收到的数据
	 * @return byte[] 返回null表示获取失败，其他则返回数据
	 */
	public byte[] receiveData(){
		
		try {
			byte[] data = mCmd.getResultData();
			
			if(data == null)
			{
				Log.i("BLE_TRANAMIT", "mCmd.getResultData failed");
				synchronized (this)
				{
					mCmd = null;
				}
				return null;
			}else{//这里需要判断是否需要接着接收
				try {
					// When bytes 4, 5, 7 and 8 match this pattern, mCmd is kept, so the reply
					// stays readable and no new command can start. A reply shorter than 9 bytes
					// throws here; the exception is ignored and mCmd is released.
					if(data[4]==0x0D&&data[5]==0x01&&data[7]==0x01&&data[8]==0x05){
						if (mIsDebug)
							Log.e(TAG, "data receiver is not over！");
						
						return data;
					}
				} catch (Exception e) {
				}
				synchronized (this)
				{
					mCmd = null;
				}
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	public boolean scan()
	{
		int rc = startScan();
		if(rc != CYS_SUCCESS)
			return false;
			
		// The scan is stopped by StopScanTask after 30 s.
		mStopScanHandler.postDelayed(new StopScanTask(this), 30*1000);
		
		return true;
	}
	
	public boolean sendCommand(byte[] apduInCmd)
	{
		byte[] realInCmd;
		byte[] tmpCmd;
		boolean blResult = false;
		
		// Whatever the reason createCommandObject failed, mCmd is set to null here, which also
		// releases a command that was still held.
		if (createCommandObject() == null)
		{
			Log.i("BLE_TRANAMIT", "createCommandObject failed");
			synchronized (this)
			{
				mCmd = null;
			}
			return false;
		}
		
		if (mWriteCharacteristic == null || mGatt == null){
			synchronized (this)
			{
				mCmd = null;
			}
			return false;
		}
		
		// The frame length comes from bytes 9 (low) and 10 (high) of the input, so 0x05, 0x00 give
		// a length of 5 and a 17-byte frame. The input must be at least that long.
		int cmdLen = (apduInCmd[10]&0xff) * 256 + (apduInCmd[9]&0xff);
		
		realInCmd = new byte[cmdLen+12];
		System.arraycopy(apduInCmd, 0, realInCmd, 0, realInCmd.length);
		
		int  totalLen = realInCmd.length;
		int packageLen = 20;// 发送数据包长度,初始化默认为20个字节。
		if (totalLen>20) {
			if (mIsDebug) {
				Log.i(TAG, "sendCommand:["+byteArrayToString(realInCmd)+"]");
			}
			
			// 数据大于20字节自动分包
			int index = 0;
			
			// Sends the frame as 20-byte writes, so a 45-byte frame goes out as chunks of 20, 20
			// and 5.
			while (totalLen > 0) {

				if (totalLen > packageLen) {
					tmpCmd = new byte[packageLen];
				} else {
					tmpCmd = new byte[totalLen];
				}
				for (int i = 0; i < tmpCmd.length; i++) {
					tmpCmd[i] = realInCmd[i + index];
				}
				totalLen -= tmpCmd.length;
				index += tmpCmd.length;

				try {
					int waitcount = 0;
					// Waits while the previous write is unfinished, for at most about 100 sleeps
					// of 5 ms, and then writes anyway.
					while( !mWriteFinish ){
						Thread.sleep(5);
						
						if(++waitcount > 100)break;
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				mWriteFinish = false;
				mWriteCharacteristic.setValue(tmpCmd);
				if (!mGatt.writeCharacteristic(mWriteCharacteristic))
				{
					synchronized (this)
					{
						mCmd = null;
					}
					mWriteFinish = true;
					if (mDeviceCallback != null)
					{
						mDeviceCallback.onDeviceStateChange(18);
					}
					return false;
				}
			}
		}
		else {
			if (mIsDebug) {
				Log.i(TAG, "sendCommand:["+byteArrayToString(realInCmd)+"]");
			}
			
			mWriteCharacteristic.setValue(realInCmd);
			// A failed write is retried once after 50 ms; a second failure ends the command and
			// reports state code 18.
			for (int j = 0; !mGatt.writeCharacteristic(mWriteCharacteristic);) 
				if(++j <= 1)
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				else 
				{
					synchronized (this)
					{
						mCmd = null;
					}
					mWriteFinish = true;
					if (mDeviceCallback != null)
					{
						mDeviceCallback.onDeviceStateChange(18);
					}
					return false;
				}
		}
		
		if (mIsDebug)
		{
			Log.i(TAG, "命令发送完成，等待应答.......");
		}
		
		// 等待结果
		blResult = mCmd.waitReply();
		if (!blResult) {
			if (mDeviceCallback != null)
			{
				mDeviceCallback.onDeviceStateChange(19);
			}
			
			if (mIsDebug) {
				Log.i(TAG, "等待超时=====");
			}
			
			synchronized (this)
			{
				mCmd = null;
			}
			return false;
		}
		
		// The status is checked here only when no listener is set. A failed status is reported as
		// code 20, yet the method still returns true, and getResultData will then return null.
		if (mListener == null)
		{
			blResult = mCmd.getResult();
			if (!blResult)
			{
				if (mDeviceCallback != null)
				{
					mDeviceCallback.onDeviceStateChange(20);
				}
			}
		}
		return true;
	}

	protected void setCharacteristicIndiacation(BluetoothGatt gatt, BluetoothGattCharacteristic character, boolean enable)
	{
		if ((gatt == null) || (character == null))
		{
			return;
		}
		
		if (!gatt.setCharacteristicNotification(character, enable))
		{
			if (mIsDebug)
			{
				Log.i(TAG, gatt.getDevice().getAddress() + "setCharacteristicIndiacation failed");
			}
		} 
		else
		{
			 if (mIsDebug) {
				 Log.i(TAG, gatt.getDevice().getAddress() + "setCharacteristicIndiacation success");
			 }
			// Notification is now enabled locally. Each descriptor of the characteristic is then
			// written with the enable or disable value, so that the device itself starts or stops
			// sending.
			List<BluetoothGattDescriptor> list = character.getDescriptors();
			for(BluetoothGattDescriptor descriptor: list)
			{
				if (descriptor != null)
				{
					if(enable) {// 设置蓝牙模块发通知使能
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					}
					else {
						descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
					}
					gatt. writeDescriptor(descriptor);
				}
			}	
		}

	}

	public void setmListener(UsbDataListener mListener) {
		this.mListener = mListener;
	}
	
	protected int startScan()
	{
		if (!mIsSupportBLE)
		{
			if (mDeviceCallback != null)
			{
				mDeviceCallback.onDeviceStateChange(11);
			}
			return CYS_BLENOTSUPPORT;
		}
		
		synchronized (this)
		{
			// Clears earlier results, so mDevList holds only devices seen by this scan.
			mDevList.clear();
		}
		
		if (!mBluetoothAdapter.startLeScan(mLeScanCallback))//开始搜索BLE设备
		{
			if (mDeviceCallback != null)
			{
				mDeviceCallback.onDeviceStateChange(14);
			}
			return CYS_ERROR;
		}
		
		synchronized (this)
		{
			mIsScanning = true;
		}
		
		if (mDeviceCallback != null)
		{
			mDeviceCallback.onDeviceStateChange(13);
		}
		
		return CYS_SUCCESS;
	}
	
	protected int stopScanImpl()
	{
		if (!mIsSupportBLE)
		{
			return CYS_BLENOTSUPPORT;
		}
		
		synchronized(this)
		{
			// The flag is tested and cleared under the lock, so stopLeScan and code 15 happen only
			// once for each scan that was started.
			if (!mIsScanning)
			{
				return CYS_SUCCESS;
			}
			else
			{
				mIsScanning = false;
			}
		}
		
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		
		if (mDeviceCallback != null)
		{
			mDeviceCallback.onDeviceStateChange(15);
		}
		
		return CYS_SUCCESS;
	}
	
	public byte[] transmitApdu(byte[] apdu_cmd_buf){
		try {
			if(!sendCommand(apdu_cmd_buf))
			{	
				Log.i("BLE_TRANAMIT", "sendCommand failed");
				synchronized (this)
				{
					mCmd = null;
				}
				return null;
			}
			
			// Reads the reply and always releases mCmd, because unlike receiveData() no pattern
			// check keeps it held. A null result means the send, the wait or the reply failed.
			byte[] response = mCmd.getResultData();
			synchronized (this)
			{
				mCmd = null;
			}
			if(response == null)
			{
				Log.i("BLE_TRANAMIT", "mCmd.getResultData failed");
				return null;
			}
			return response;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
