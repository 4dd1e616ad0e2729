package com.ralberex.chuanglian.exception;

/**
 * Thrown by a bean's parseJSON when a reply cannot be read into it.
 */
public class NetRequestException extends Exception {

	public NetRequestException(String message) {
		super(message);
	}
}
