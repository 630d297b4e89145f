/*
 * Holds four init values, each set once in the constructor and read through getters with no
 * setters. The app key is the value given to SelfCheck and to the core.
 */
package com.belvazo.msdk.api;

/**
 * 初始化参数：37的appkey和渠道的参数
 */
public class InitBean {
	private String appKey;
	private String appid;
	private String merchantId;
	private String serverSeqNum;

	public InitBean(String appKey, String appid, String merchantId, String serverSeqNum) {
		this.appKey = appKey;
		this.appid = appid;
		this.merchantId = merchantId;
		this.serverSeqNum = serverSeqNum;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAppid() {
		return appid;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public String getServerSeqNum() {
		return serverSeqNum;
	}
}
