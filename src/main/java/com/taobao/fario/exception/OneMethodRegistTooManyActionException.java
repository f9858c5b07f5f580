package com.taobao.fario.exception;

public class OneMethodRegistTooManyActionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public OneMethodRegistTooManyActionException(String message) {
		super(message);
	}
}
