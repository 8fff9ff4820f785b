/*
 * Reads an SRT-style subtitle file line by line into Caption objects and returns them sorted, with
 * overlaps removed. A line containing "-->" past its first character opens a caption whose times
 * come from parseTime. Following non-empty lines become its text, and a blank line closes it.
 * parseTime and sortCaptions are package-level statics that SubtitleFileParser reuses. A read or
 * format error ends parsing early, but the captions gathered so far are still sorted and returned.
 */
package com.cyvolio.kankan.player.caption;

import android.content.Context;

import com.alnolia.data.local.CaptionListRecord;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * srt字幕解析（.srt/.chs）
 * 
 * 每条字幕：序号行，"00:00:01,000 --> 00:00:04,000"时间行，若干文本行，空行结束。
 */
public class SrtCaptionParser implements CaptionParser {

	@Override
	public List<Caption> parse(CaptionListRecord record, String fileName, String encoding,
			Context context) {
		List<Caption> captions = new ArrayList<Caption>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
					encoding));
			Caption caption = null;
			String line;
			while ((line = reader.readLine()) != null) {
				// The byte order mark is stripped from every line, not only the first. The line is
				// then trimmed so the arrow search and the blank-line test see clean text.
				line = line.replace("\uFEFF", "").trim();
				int arrow = line.indexOf("-->");
				// The arrow must sit after position 0, so a line that begins with "-->" is treated
				// as text.
				if (arrow > 0) {
					// 时间行，开始一条新字幕
					caption = new Caption();
					caption.filename = record.filename;
					try {
						caption.startTime = parseTime(line.substring(0, arrow));
						// Only the first whitespace-separated token after the arrow is the end
						// time, so any settings that trail it are dropped.
						caption.endTime = parseTime(line.substring(arrow + 3).trim().split("\\s+")[0]);
					} catch (RuntimeException e) {
						// 时间格式错误：跳过这一条，后面的照常读
						e.printStackTrace();
						caption = null;
						continue;
					}
					caption.content = "";
					captions.add(caption);
				} else if (line.length() == 0) {
					// A blank line ends the current caption. The index line that follows then
					// finds caption null and is dropped, as is any text before the first time
					// line.
					caption = null;
				} else if (caption != null) {
					// 多行文本以<br>相连
					caption.content = caption.content.length() == 0 ? line
							: caption.content + "<br>" + line;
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
		return sortCaptions(captions);
	}

	/**
	 * 时间转为毫秒，格式"h:mm:ss,mmm"或"h:mm:ss.cc"
	 */
	static int parseTime(String time) {
		// Example: "01:02:03,5" splits into hours 1, minutes 2 and seconds "03,5". The fraction
		// pads to "500", giving ((1*60+2)*60+3)*1000+500 = 3723500 ms. Input with fewer than three
		// colon parts throws, and callers catch that as a RuntimeException.
		String[] parts = time.trim().split(":");
		String[] seconds = parts[2].split("[,.]");
		int ms = 0;
		if (seconds.length > 1) {
			// 小数部分按位数折算：".5"、".50"、".500"均为500毫秒
			String fraction = (seconds[1] + "00").substring(0, 3);
			ms = Integer.parseInt(fraction);
		}
		return ((Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1])) * 60
				+ Integer.parseInt(seconds[0])) * 1000 + ms;
	}

	/**
	 * 按开始时间排序并去掉重叠（CaptionTextView用二分查找）：开始时间相同的合并为一条，
	 * 与下一条重叠的在下一条开始前结束。
	 */
	static List<Caption> sortCaptions(List<Caption> captions) {
		// Collections.sort is stable, so captions with equal start times keep their file order,
		// and their texts are joined in that order below.
		Collections.sort(captions, new Comparator<Caption>() {
			@Override
			public int compare(Caption lhs, Caption rhs) {
				return lhs.startTime < rhs.startTime ? -1 : (lhs.startTime == rhs.startTime ? 0 : 1);
			}
		});
		List<Caption> result = new ArrayList<Caption>();
		for (Caption caption : captions) {
			Caption prev = result.isEmpty() ? null : result.get(result.size() - 1);
			if (prev != null && prev.startTime == caption.startTime) {
				prev.content = prev.content + "<br>" + caption.content;
				prev.endTime = Math.max(prev.endTime, caption.endTime);
				continue;
			}
			// Example: 1000–5000 followed by 3000–4000 cuts the first caption to end at 2999.
			// Equal starts were already merged above, so the cut end never falls before prev's own
			// start.
			if (prev != null && prev.endTime >= caption.startTime) {
				prev.endTime = caption.startTime - 1;
			}
			result.add(caption);
		}
		return result;
	}
}
