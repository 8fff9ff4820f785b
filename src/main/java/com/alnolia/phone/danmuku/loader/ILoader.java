/*
 * Defines the step between downloaded text and a parser: load the text, then read getDataSource.
 */
package com.alnolia.phone.danmuku.loader;

import com.alnolia.phone.danmuku.parser.IDataSource;

/**
 * 把下载到的弹幕文本载入为数据源
 */
public interface ILoader {

	/**
	 * Throws IllegalDataException when the text is null or cannot be parsed.
	 */
	public void load(String timeline) throws IllegalDataException;

	/** 载入失败时为 null */
	public IDataSource getDataSource();
}
