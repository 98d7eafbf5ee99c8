/*
 * Plain holder for the request header fields reqCode, reqTime, tokenId and transactionId, each a
 * String with a getter and a setter and no checks.
 */
package com.jaltatia.mobile.statistics.library.model;

/**
 * 请求头部信息
 * 
 */
public class ReqHeader {
	private String reqCode;
	/**
	 * A String, so its format is up to whoever sets it.
	 */
	private String reqTime;
	private String tokenId;
	private String transactionId;

	public String getReqCode() {
		return reqCode;
	}

	public void setReqCode(String reqCode) {
		this.reqCode = reqCode;
	}

	public String getReqTime() {
		return reqTime;
	}

	public void setReqTime(String reqTime) {
		this.reqTime = reqTime;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
}
