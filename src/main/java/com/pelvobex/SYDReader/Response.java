/*
 * Plain holder filled by FrameCodec.decodeFrame. The aid is stored but has no getter.
 * SYDReaderHelper parses errorCode as hex and compares businessCode as text.
 */
package com.pelvobex.SYDReader;

/**
 * 解码服务器的一个应答报文，由 FrameCodec.decodeFrame 拆出：应用id、错误码（"00" 为成功）、业务编码与TLV数据
 * （校验不过时为null）。
 */
public final class Response {
	private String aid;
	private String errorCode;
	private String businessCode;
	private TlvMap tlvData;

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getBusinessCode() {
		return businessCode;
	}

	public void setBusinessCode(String businessCode) {
		this.businessCode = businessCode;
	}

	public TlvMap getTlvData() {
		return tlvData;
	}

	public void setTlvData(TlvMap tlvData) {
		this.tlvData = tlvData;
	}
}
