/*
 * Parses ASS/SSA subtitle events into Caption objects, reusing the time parsing and sorting in
 * SrtCaptionParser. Section headers decide whether lines are read at all. Inside [Events], a
 * Format line sets the field count and the Start, End and Text positions. Each Dialogue line is
 * then split with that count as the limit. Lines with too few fields, unparsable times or text
 * left empty after tag removal are skipped.
 */
package com.cyvolio.kankan.player.caption;

import android.content.Context;

import com.alnolia.data.local.CaptionListRecord;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * ssa/ass字幕解析
 * 
 * 读取[Events]段的"Dialogue:"行，字段顺序由该段的"Format:"行给出；去掉{\...}样式标签，\N换行转为<br>。
 */
public class SubtitleFileParser implements CaptionParser {

	@Override
	public List<Caption> parse(CaptionListRecord record, String fileName, String encoding,
			Context context) {
		List<Caption> captions = new ArrayList<Caption>();
		BufferedReader reader = null;
		// 未给出Format行时的默认顺序：Layer/Marked, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text
		int fieldCount = 10;
		int startIndex = 1;
		int endIndex = 2;
		int textIndex = 9;
		boolean inEvents = false;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
					encoding));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.replace("\uFEFF", "").trim();
				if (line.startsWith("[")) {
					// Any bracketed header switches sections, so Format lines under style sections
					// leave the event field positions alone.
					inEvents = line.equalsIgnoreCase("[Events]");
				} else if (inEvents && line.startsWith("Format:")) {
					String[] fields = line.substring("Format:".length()).split(",");
					// If a Format line lacks a Start, End or Text name, the earlier index for that
					// field stays in use.
					fieldCount = fields.length;
					for (int i = 0; i < fields.length; i++) {
						String field = fields[i].trim();
						if (field.equalsIgnoreCase("Start")) {
							startIndex = i;
						} else if (field.equalsIgnoreCase("End")) {
							endIndex = i;
						} else if (field.equalsIgnoreCase("Text")) {
							textIndex = i;
						}
					}
				} else if (inEvents && line.startsWith("Dialogue:")) {
					// Text是最后一个字段，其中可以有逗号
					String[] values = line.substring("Dialogue:".length()).split(",", fieldCount);
					if (values.length < fieldCount) {
						continue;
					}
					Caption caption = new Caption();
					caption.filename = record.filename;
					try {
						caption.startTime = SrtCaptionParser.parseTime(values[startIndex]);
						caption.endTime = SrtCaptionParser.parseTime(values[endIndex]);
					} catch (RuntimeException e) {
						// 时间格式错误：跳过这一行，后面的照常读
						e.printStackTrace();
						continue;
					}
					caption.content = values[textIndex].replaceAll("\\{[^}]*\\}", "")
							.replace("\\N", "<br>").replace("\\n", "<br>").replace("\\h", " ")
							.trim();
					// Unlike the SRT parser, this one does not add an event whose text is empty
					// after cleanup.
					if (caption.content.length() > 0) {
						captions.add(caption);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			// 其他格式错误（时间格式错误只跳过那一条）
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return SrtCaptionParser.sortCaptions(captions);
	}
}
