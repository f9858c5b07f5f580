/*
 * Holds the result of a version check: the server's version number, whether the update is forced,
 * and whether the request succeeded. Until set, these are 0 or false.
 */
package com.taobao.fario.beans;

public class UpdateInfo {
	private int serverVersion;
	private boolean isForce;
	private boolean isRequestSucceed;
	public int getServerVersion() {
		return serverVersion;
	}
	public void setServerVersion(int serverVersion) {
		this.serverVersion = serverVersion;
	}
	public boolean isForce() {
		return isForce;
	}
	public void setForce(boolean isForce) {
		this.isForce = isForce;
	}
	public boolean isRequestSucceed() {
		return isRequestSucceed;
	}
	public void setRequestSucceed(boolean isRequestSucceed) {
		this.isRequestSucceed = isRequestSucceed;
	}

}
