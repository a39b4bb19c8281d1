/*
 * Builds outgoing frames and reassembles one incoming reply frame from BLE packets, tracking the
 * command's completion status. createAPDUCommand wraps a payload in eight 0x55 sync bytes, a 0x04
 * header, the payload, a CRC-XModem stored low byte first, and a 0x06 tail. parseCommand is called
 * with each received packet. The first packet must begin with the sync bytes and header, and later
 * packets are appended until the declared length is reached. waitReply polls the status that
 * parseCommand sets, and getResult and getResultData read that status afterwards.
 */
package com.pelvobex.SYDReader.hodble;

import android.util.Log;

import com.pelvobex.SYDReader.UsbDataListener;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BLECommand {

	protected byte[] mRecvData = null;
	protected int mRecvBytes = 0;
	protected int mLength = 0;
	protected long mTickCount = 0;
	/**
	 * Starts at EXEC_RUNNING, and waitReply returns as soon as parseCommand or setComplete moves
	 * it to any other value.
	 */
	protected int mCompleteStatus = EXEC_RUNNING;
	protected static int EXEC_RUNNING = 0;
    protected static int EXEC_SUCCESS = 1;
    protected static int EXEC_ERROR = 2;
    protected static int EXEC_TIMEOUT = 3;
    protected static int EXEC_CRCERROR = 4;
    
    private static final int RXBUF_MAX_SIZE = 4096;
    private ReentrantReadWriteLock mRxLock = new ReentrantReadWriteLock();
    private int mRxBufInIdx;
    private int mRxBufOutIdx;
    private int mRxBufCnt;
    private byte mRxBuf[] = new byte[RXBUF_MAX_SIZE];
	private int nFrameLen = 0;
	/**
	 * isOver and isHeaderFound together hold the reassembly state: once the header has been seen
	 * and isOver is false, later packets are treated as continuation data rather than as a new
	 * frame.
	 */
	private boolean isOver = true;
	private boolean isHeaderFound = false;
	private int mTmp_len = 0;
	private static String TAG = BLECommand.class.getName();
	private static boolean mIsDebug = true;
	
	private UsbDataListener mListener;
	
	public BLECommand(UsbDataListener mListener)
	{
		this.mListener = mListener;
	}
	
	public byte[] createAPDUCommand(byte[] apduCmd)
	{
		int nLen;
		int nHandLen = 8;
		int wCrc;
		// The output is the payload plus 12 bytes (8 sync, 1 header, 2 CRC, 1 tail), so a 5-byte
		// payload gives a 17-byte frame.
		nLen = apduCmd.length + 12;//前导码8位，开始码1位,长度2位,尾码1位,校验码2位
		byte[] tempData = new byte[nLen];
		int len = 0;
		for(int i=0; i < nHandLen; i++)//前8位同步码
		{
			tempData[len] = (byte) 0x55;
			len++;
		}
		
		// 头码,开始标志
		tempData[len] = 0x04;
		len += 1;
		
		// 数据                                
		System.arraycopy(apduCmd, 0, tempData, len, apduCmd.length);
		len += apduCmd.length;
		
		// The CRC covers only the payload, not the sync or header bytes.
		wCrc = BLECrc16.CRC_XModem(apduCmd);
		
		tempData[len] = (byte) (wCrc & 0xff);
		len += 1;
		tempData[len] = (byte) ((wCrc >> 8) & 0xff);
		len += 1;
		
		// 尾码
		tempData[len] = 0x06;
		
		return tempData;
	}
	
	 
	public boolean getResult()
	{
		return mCompleteStatus == EXEC_SUCCESS;
	}
	
	public byte[] getResultData()
	{		
		
		// Returns null until a complete frame with a valid tail has been parsed. mRecvData then
		// starts at the 0x04 header, with the sync bytes removed.
		if (mCompleteStatus != EXEC_SUCCESS)
		{
			if(mIsDebug)
				Log.e("getResultData", "completestatus is error!");
			return null;
		}
		
		if(mIsDebug)
			Log.e(TAG, "mRecvData:["+BleDevice.byteArrayToString(mRecvData)+"]");
		
		return mRecvData;
	}
	
	public void parseCommand(byte[] apduOutCmd)
	{
		if (mIsDebug) {
			Log.e("parseCommand", "==parseCommand==进来了==");
		}
		// Each received packet restarts the timeout count, so waitReply measures the silence since
		// the last packet rather than the total time.
		this.resetTickCount();
		if (apduOutCmd == null || apduOutCmd.length == 0) {

			Log.e("parseCommand", "data is null");
			setComplete(EXEC_ERROR);
			this.isOver = true;
			return;
		}

		if (!isHeaderFound) {// 是否找到同步码和包头

			int nTongBu = 8;
			// A first packet needs the 8 sync bytes, the header and both length bytes before the
			// length can be read.
			if (apduOutCmd.length < nTongBu + 3) {
				Log.e("parseCommand", "data length is error");
				setComplete(EXEC_ERROR);
				return;
			}
			for (int i = 0; i < nTongBu; i++) {
				if (apduOutCmd[i] != 0x55) {
					Log.e("parseCommand", "同步码 is error");
					setComplete(EXEC_ERROR);
					return;
				}
			}
			if (apduOutCmd[nTongBu] != 0x04) {
				Log.e("parseCommand", "包头 is error");
				setComplete(EXEC_ERROR);
				return;
			} else {
				isHeaderFound = true;
				int len1 = apduOutCmd[nTongBu + 1] & 0xff;
				int len2 = apduOutCmd[nTongBu + 2] & 0xff;
				// The length is little-endian: bytes 0x10, 0x00 give nFrameLen 16, so the whole
				// frame is 16+4+8 = 28 bytes on the wire.
				nFrameLen = len1 + 256 * len2;
				Log.e("parseCommand", "nFrameLen:" + nFrameLen);
				if (apduOutCmd.length > nFrameLen + 4 + nTongBu) {
					Log.e("parseCommand", "data length is error");
					setComplete(EXEC_ERROR);
					this.isOver = true;
					this.isHeaderFound = false;
					return;
				}
				if (nFrameLen + 4 + nTongBu > apduOutCmd.length) {//数据分2包发，从第2包开始找包头。
					this.isOver = false;
				}

				// The buffer holds the header, the two length bytes, nFrameLen bytes and the tail,
				// that is, everything after the sync bytes.
				this.mRecvData = new byte[nFrameLen + 4];
				//先将同步码掐掉，再把第一帧的剩下数据都存起来
				mRecvBytes = 0;
				for (int i = nTongBu; i < apduOutCmd.length; i++) {
					mRecvData[mRecvBytes] = apduOutCmd[i];
					mRecvBytes++;
				}
				if (isOver)// 只有一包数据
				{
					// 包尾位置：同步码8位 + 包头1位 + 长度2位 + 数据
					int index = nFrameLen + 11;
					// When one packet carries the whole frame, its last byte is at nFrameLen+11,
					// for example index 27 when nFrameLen is 16.
					if (apduOutCmd[index] == 0x06)// 包尾正确
					{
						setComplete(EXEC_SUCCESS);
						this.isOver = true;
						if (mListener != null) {
							mListener.OnRecUsbData();
						}

					} else {
						Log.e("parseCommand", "包尾 is error");
						setComplete(EXEC_ERROR);
						this.isOver = true;
					}
				}
				if(mIsDebug)
					Log.e("mRecvBytes", "=="+mRecvBytes);
			}
		} else {// findHand为true
			if (!isOver) {
				// A continuation packet completes the frame only if it brings the total to exactly
				// nFrameLen+4 bytes and ends with 0x06. A shorter total is buffered and a longer
				// one is an error.
				if (nFrameLen + 4 == apduOutCmd.length + mRecvBytes) {
					int len = apduOutCmd.length;
					if (apduOutCmd[len - 1] == 0x06)// 满足条件，表示是数据的最后一帧
					{
						setComplete(EXEC_SUCCESS);
						this.isOver = true;
						for (int i = 0; i < apduOutCmd.length; i++) {
							mRecvData[mRecvBytes] = apduOutCmd[i];
							mRecvBytes++;
						}
						this.isHeaderFound = false;
						if (mListener != null) {
							mListener.OnRecUsbData();
						}
					} else {
						Log.e("parseCommand", "包尾 is error");
						setComplete(EXEC_ERROR);
						this.isOver = true;
						this.isHeaderFound = false;
					}

				} else if (nFrameLen + 4 > apduOutCmd.length + mRecvBytes) {
					for (int i = 0; i < apduOutCmd.length; i++) {
						mRecvData[mRecvBytes] = apduOutCmd[i];
						mRecvBytes++;
					}

				} else if (nFrameLen + 4 < apduOutCmd.length + mRecvBytes) {

					Log.e("parseCommand", "data length is error");
					setComplete(EXEC_ERROR);
					this.isOver = true;
					this.isHeaderFound = false;

				}
				if(mIsDebug)
					Log.e(TAG, "mRecvData:["
						+ BleDevice.byteArrayToString(mRecvData) + "]");

			}
		}
	}
	
	public boolean waitReply()
	{
		do
		{
			try {
				// Polls every 100 ms. About 15 s without a status change, counted from the last
				// packet, ends in EXEC_TIMEOUT. An interrupt also ends as a timeout, after the
				// interrupt flag is restored.
				Thread.sleep(100);// 100ms
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				break;
			}
			mTickCount += 100;
			
			if (mCompleteStatus != EXEC_RUNNING) {
			      return true;
			}
			
		} while (mTickCount <= 15000);
		
		setComplete(EXEC_TIMEOUT);
		return false;
		
	}
	
	protected void resetTickCount()
	{
		mTickCount = 0;
	}
	
	protected void setComplete(int nStatus)
	{
		mCompleteStatus = nStatus;
	}
}
