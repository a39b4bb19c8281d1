/*
 * Holds the parts of one outgoing message as hex strings. getHeader, getTlvData and getMac build
 * their text on each call, so the MAC follows the current fields. terminalType defaults to "02"
 * and version to "01".
 */
package com.pelvobex.SYDReader;

/**
 * 发往解码服务器的一个应用层报文：终端类型、版本、应用id、TLV数据与校验。<br>
 * FrameCodec 按 密钥(8) 加密类型(1) 报文头 应用id(2) TLV MAC(1) 的顺序拼装，报文头为 终端类型(1) 版本(1)，
 * MAC为报文头、应用id与TLV各字节的异或。
 */
public final class Session {
	private String aid = "";
	private String terminalType = "02";
	private String version = "01";
	private TlvMap tlvData = new TlvMap();

	public void setAid(String aid) {
		this.aid = aid;
	}

	/** 应用id，十六进制串 */
	public String getAid() {
		return aid;
	}

	/** "01" 手机，"02" 其它终端 */
	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/** 报文头：终端类型与版本，十六进制串 */
	public String getHeader() {
		return terminalType + version;
	}

	public void setTlvData(TlvMap tlvData) {
		this.tlvData = tlvData;
	}

	/** TLV数据，十六进制串 */
	public String getTlvData() {
		return tlvData.toString();
	}

	/** 校验：报文头、应用id与TLV各字节的异或，十六进制串 */
	public String getMac() {
		byte[] data = Commen.hexstr2byte(getHeader() + aid + getTlvData());
		byte mac = 0;
		// For example, header "0201", aid "FFFF" and TLV text "0A" give 02^01^FF^FF^0A = 09,
		// returned as "09".
		for (int i = 0; i < data.length; i++) {
			mac ^= data[i];
		}
		return Commen.hax2str(new byte[] { mac }, 0, 1);
	}
}
