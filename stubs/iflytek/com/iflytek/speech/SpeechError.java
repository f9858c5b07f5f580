// Stand-in for the speech SDK's SpeechError: an error with a code.
package com.iflytek.speech;

public class SpeechError extends Exception {
	private int errorCode;

	public SpeechError(int errorCode, int type) {
		this.errorCode = errorCode;
	}

	public SpeechError(Exception e) {
		super(e);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
