/*
 * Checked exception whose message is the empty base message followed by the class name and XML url
 * fields.
 */
package com.alnolia.exception;

public class XmlConversionException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * 正在解析XML的实体类名
	 */
	private String            className;
	/**
	 * 正在解析的XML的地址
	 */
	private String            xmlUrl;

	public XmlConversionException() {
		super("");
	}

	/**
	 * Builds the text on each call. With both fields null it yields "Class: null Url: null".
	 */
	@Override
	public String getMessage() {
		return super.getMessage() + "Class: " + this.className + " Url: " + this.xmlUrl;
	}
}
