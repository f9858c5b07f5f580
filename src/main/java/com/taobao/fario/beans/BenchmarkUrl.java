/*
 * Carries one request's measurements: network type, serial number, URL, three long timing values,
 * reply content and a result code. Equality and hashing come from BaseModel's id.
 */
package com.taobao.fario.beans;

/**
 * Timing of one request, stored locally and uploaded as JSON.
 */
public class BenchmarkUrl extends BaseModel {
	private String netType;
	private String serialNumber;
	private String url;
	/**
	 * The three timing values are stored exactly as set; nothing here derives one from another or
	 * converts units.
	 */
	private long completeTime;
	private long requestTime;
	private long requestingTime;
	private String content;
	/**
	 * The code is a primitive int, so it reads 0 until set.
	 */
	private int code;

	public String getNetType() {
		return netType;
	}

	public void setNetType(String netType) {
		this.netType = netType;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(long completeTime) {
		this.completeTime = completeTime;
	}

	public long getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}

	public long getRequestingTime() {
		return requestingTime;
	}

	public void setRequestingTime(long requestingTime) {
		this.requestingTime = requestingTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
