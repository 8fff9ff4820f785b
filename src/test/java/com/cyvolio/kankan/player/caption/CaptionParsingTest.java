package com.cyvolio.kankan.player.caption;

import static org.junit.Assert.assertEquals;

import com.alnolia.data.local.CaptionListRecord;

import android.content.Context;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptionParsingTest {

	/** Loads a caption file that is already in the cache, through CaptionLoadTask as the player does. */
	private List<Caption> parse(String name, String text, String charset) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CaptionListRecord record = new CaptionListRecord();
		record.sname = name;
		record.filename = "movie.mkv";
		File file = new File(context.getCacheDir(), CaptionLoadTask.md5(name) + name.substring(name.lastIndexOf('.')));
		Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
		assertEquals(CaptionState.Download_Success, new CaptionLoadTask(context, record, null).loadCaption());
		return CaptionManager.getInstance().getCaptions();
	}

	@Test
	public void srtCuesAreTimedInMsAndOrdered() throws Exception {
		// GBK without a byte-order mark, as many .srt files are
		List<Caption> captions = parse("movie.srt",
				"2\r\n00:00:05,500 --> 00:00:07,250\r\n第二句\r\n\r\n"
				+ "1\r\n00:00:01,000 --> 00:00:04,000\r\n你好\r\n<i>世界</i>\r\n\r\n"
				// a cue whose time lacks its seconds is skipped, and the ones after it are still read
				+ "9\r\n00:00 --> 00:00:09,000\r\nBroken\r\n\r\n"
				+ "3\r\n01:02:03,004 --> 01:02:04,000\r\nEnd\r\n", "GBK");
		assertEquals(3, captions.size());
		assertEquals(1000, captions.get(0).startTime);
		assertEquals(4000, captions.get(0).endTime);
		assertEquals("你好<br><i>世界</i>", captions.get(0).content);
		assertEquals("movie.mkv", captions.get(0).filename);
		assertEquals(5500, captions.get(1).startTime);
		assertEquals(7250, captions.get(1).endTime);
		assertEquals(3723004, captions.get(2).startTime);
	}

	@Test
	public void assDialoguesFollowTheEventsFormat() throws Exception {
		List<Caption> captions = parse("movie.ass", "\uFEFF[Script Info]\nTitle: test\n\n"
				+ "[V4+ Styles]\nFormat: Name, Fontname, Fontsize\nStyle: Default,Arial,20\n\n"
				+ "[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
				// a line whose start is not a number is skipped; the lines after it are still read
				+ "Dialogue: 0,0:00:0x.00,0:00:09.00,Default,,0,0,0,,Broken\n"
				+ "Dialogue: 0,0:00:03.50,0:00:06.00,Default,,0,0,0,,{\\an8}第二行，还有逗号\n"
				+ "Dialogue: 0,0:00:01.00,0:00:04.00,Default,,0,0,0,,{\\i1}Hello{\\i0}\\Nworld\n", "UTF-8");
		assertEquals(2, captions.size());
		assertEquals(1000, captions.get(0).startTime);
		// cut short so that the next cue does not overlap it
		assertEquals(3499, captions.get(0).endTime);
		assertEquals("Hello<br>world", captions.get(0).content);
		assertEquals(3500, captions.get(1).startTime);
		assertEquals(6000, captions.get(1).endTime);
		assertEquals("第二行，还有逗号", captions.get(1).content);
	}
}
