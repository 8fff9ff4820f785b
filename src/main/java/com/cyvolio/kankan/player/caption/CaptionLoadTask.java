/*
 * Resolves one caption record into a parsed caption list on a background thread, then reports the
 * outcome on the UI thread. The file is cached under the app cache directory with a name made from
 * the MD5 of the caption name plus its extension. It is downloaded only when that file is absent,
 * then parsed by a parser picked from the extension. A parsed list goes to the CaptionManager
 * singleton, and the final state goes to both the manager and the listener. As a side effect,
 * record.filepath is set to the cache path.
 */
package com.cyvolio.kankan.player.caption;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alnolia.data.local.CaptionListRecord;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.core.KankanControllerViewLarge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 字幕加载线程
 * 
 * 
 */
public class CaptionLoadTask extends AsyncTask<Void, Integer, CaptionState> {

	/** 字幕 */
	private List<Caption> captions;

	/** 字幕 记录 */
	private CaptionListRecord record;

	/** 上下文 Context情景 上下文 */
	private Context context;

	/** 状态的 回掉 接口 */
	private KankanControllerViewLarge.CaptionStateListener listener;

	/**
	 * 后台 加载字幕
	 */
	@Override
	protected CaptionState doInBackground(Void... params) {
		// Runs off the UI thread, and AsyncTask hands the returned state to onPostExecute on the
		// UI thread.
		return loadCaption(params);
	}
	
	/**
	 * 加载字幕结束
	 */
	@Override
	protected void onPostExecute(CaptionState result) {
		// Runs on the UI thread, so the listener may update views directly.
		notifyResult(result);
	}
	
	/**
	 * 
	 * 构造器
	 * 
	 * @param context
	 *            上下文
	 * @param record
	 *            字幕记录
	 * @param listener
	 *            下载字幕监听
	 */
	public CaptionLoadTask(Context context, CaptionListRecord record,
			KankanControllerViewLarge.CaptionStateListener listener) {
		this.context = context;
		this.record = record;
		this.listener = listener;
	}

	/**
	 * 
	 * 下载 字幕
	 * 
	 * @return CaptionState 字幕状态
	 */
	protected CaptionState loadCaption(Void... params) {
		CaptionState state;
		// A record whose name equals the localized no-caption string means captions are turned
		// off, so no file work is done.
		if (context.getString(R.string.no_caption).equals(record.sname)) {
			state = CaptionState.Close_Captions;
		} else {
			// 文件路径的验证
			String path = context.getCacheDir().getPath() + "/";
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// 字幕文件的验证
			int lastPointIndex = record.sname.lastIndexOf(".");
			// A name with no dot has no extension to pick a parser with, so it is reported as a
			// failed download.
			if (lastPointIndex < 0 || lastPointIndex > record.sname.length()) {
				// 此文件无后缀
				state = CaptionState.Download_Fail;
			} else {
				// The extension keeps its dot and comes from the last dot, e.g. "movie.en.srt"
				// gives ".srt".
				String format = record.sname.substring(lastPointIndex);
				// 文件路径
				String filePath = path + md5(record.sname) + format;
				// This is set before any download, so getRecord exposes the path even when loading
				// fails.
				record.filepath = filePath;
				File file = new File(filePath);

				if (file.exists()) {
					state = parseCaptionFile(filePath);
				} else {
					state = downloadCaption(filePath, record.surl);
					if (state == CaptionState.Download_Fail) {
						// Removes any partial file so a later attempt does not treat it as a
						// cached copy.
						file.delete();
					} else {
						state = parseCaptionFile(filePath);
					}
				}
			}
		}

		return state;
	}

	/**
	 * 解析字幕文件
	 * 
	 * @param fileName
	 *            字幕名字
	 * @return CaptionState 字幕状态
	 */
	private CaptionState parseCaptionFile(String fileName) {
		CaptionParser parser;
		String encoding = "UTF-8";

		// The test is on the path's ending without a dot, and ".chs" files go through the SRT
		// parser.
		if (fileName.endsWith("srt") || fileName.endsWith("chs")) {
			// srt格式文件
			parser = new SrtCaptionParser();
		} else if (fileName.endsWith("ssa") || fileName.endsWith("ass")) {
			// ssa格式文件
			parser = new SubtitleFileParser();
		} else {
			return CaptionState.No_FileType;
		}
		
		// 获取字幕编码
		CaptionFileReader reader = new CaptionFileReader();
		// The first 104 bytes are scanned for valid UTF-8 sequences. Only when they fail is the
		// byte-order-mark check consulted, and that check falls back to GBK.
		boolean isUtf8 = reader.isUtf8(reader.readFileHeader(fileName));
		if (!isUtf8) {
			encoding = CaptionEncodingDetector.detectEncoding(new File(fileName));
		}

		CaptionState state;
		// This list is the same object handed to CaptionManager on an earlier parse, so clearing
		// it also empties what the manager holds.
		if (captions != null && captions.size() > 0) {
			captions.clear();
		}

		// 解析字幕文件
		captions = parser.parse(record, fileName, encoding, context);

		// A file that exists but yields no captions is still reported as Download_Fail.
		if (captions != null && captions.size() > 0) {
			CaptionManager.getInstance().setCaptions(captions);
			state = CaptionState.Download_Success;
		} else {
			state = CaptionState.Download_Fail;
		}

		return state;
	}

	/**
	 * 下载字幕
	 * 
	 * @param fileName
	 *            字幕文件路径
	 * @param captionUrl
	 *            文件url
	 * @return CaptionState 下载状态
	 */
	private CaptionState downloadCaption(String fileName, String captionUrl) {
		try {
			HttpGet httpGet = new HttpGet(captionUrl);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpGet);
			// Any status other than 200 returns before the target file is created.
			if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
				return CaptionState.Download_Fail;
			} else {
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();

				// 写文件
				FileOutputStream fos = new FileOutputStream(new File(fileName));
				byte[] buffer = new byte[1024];
				int len = -1;
				try {
					// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
					while (0 < (len = inputStream.read(buffer, 0, buffer.length))) {
						fos.write(buffer, 0, len);
					}
					Log.d("lyj", "下载完字幕=" + fileName);
				} catch (IOException e) {
					e.printStackTrace();
					return CaptionState.Download_Fail;
				}

				inputStream.close();
				fos.flush();
				fos.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return CaptionState.Download_Fail;
		} catch (IOException e) {
			e.printStackTrace();
			return CaptionState.Download_Fail;
		}

		// Success here only means the bytes were written. parseCaptionFile decides whether they
		// hold captions.
		return CaptionState.Download_Success;
	}

	/**
	 * md5加密
	 * 
	 * @param text
	 *            源文本
	 * @return String 加密后 的文件名
	 */
	public static String md5(String text) {

		String ret;
		MessageDigest messageDigest;

		try {
			messageDigest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the hash, and with it the cache file
			// name, depends on that charset.
			messageDigest.update(text.getBytes());
			byte[] byteItham = messageDigest.digest();
			ret = toHex(byteItham);
		} catch (NoSuchAlgorithmException e) {
			// The fallback name is the decimal hashCode, which can start with a minus sign, e.g.
			// "-12345".
			ret = String.valueOf(text.hashCode());
		}
		return ret;
	}

	/**
	 * 转换为16进制
	 * 
	 * @param hashText
	 *            md5后 的字节数组
	 * @return String 字符串
	 */
	private static String toHex(byte[] hashText) {
		StringBuilder sBuilder = new StringBuilder();
		for (int i = 0; i < hashText.length; i++) {
			// Masking with 0xFF turns the signed byte into 0–255, e.g. byte -1 becomes "ff" and
			// byte 10 becomes "a", which is then padded to "0a".
			String hexString = Integer.toHexString(0xFF & hashText[i]);
			if (hexString.length() == 1) {
				sBuilder.append('0');
			}
			sBuilder.append(hexString);
		}
		return sBuilder.toString();
	}

	/**
	 * 执行回掉
	 * 
	 * @param state
	 */
	protected void notifyResult(CaptionState state) {
		// The state is stored in CaptionManager only when a listener was given.
		if (listener != null) {
			// 设置字幕状态
			CaptionManager.getInstance().setState(state);
			listener.onCaptionStateChanged(state);
		}
	}

	public CaptionListRecord getRecord() {
		return record;
	}
}
