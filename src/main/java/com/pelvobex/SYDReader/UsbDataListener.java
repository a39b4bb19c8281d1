package com.pelvobex.SYDReader;

/**
 * Told when a whole frame has come in: from the decode server, or from the reader.
 */
public interface UsbDataListener {
	void OnRecServerData();

	void OnRecUsbData();
}
