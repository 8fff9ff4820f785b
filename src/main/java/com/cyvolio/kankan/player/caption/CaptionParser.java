/*
 * Contract for turning a caption file, read in a given encoding, into timed captions.
 */
package com.cyvolio.kankan.player.caption;

import android.content.Context;

import com.alnolia.data.local.CaptionListRecord;

import java.util.List;

/**
 * 字幕解析接口
 * 
 *
 */
public interface CaptionParser {
	
	public List<Caption> parse(CaptionListRecord record, String fileName, String encoding, Context context);
}
