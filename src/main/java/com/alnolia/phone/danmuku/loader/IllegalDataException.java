/*
 * Signals that danmaku text could not be loaded, keeping the underlying cause when there is one.
 */
package com.alnolia.phone.danmuku.loader;

/**
 * 弹幕数据无法解析（空或不是 JSON）
 */
public class IllegalDataException extends Exception {

	public IllegalDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
