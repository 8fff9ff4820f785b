/*
 * Maps a file extension to a drawable by comparing it against LocalVideoScanner's list of video
 * extensions.
 */
package com.alnolia.phone.fileimport;

import com.alnolia.phone.local.LocalVideoScanner;
import com.quavelio.kankan.R;

/**
 * 导入文件的类型图标
 */
public class FileImportManager {

	/**
	 * 扩展名（不含点，大小写不限）对应的图标：视频文件用视频图标，其他文件用通用文件图标
	 */
	public static int getIconResource(String ext) {
		if (ext != null) {
			// The scanner's entries are compared with a leading dot, so ext is tested in the form
			// "." + ext; a null ext falls through to the generic icon.
			String dotExt = "." + ext;
			for (String videoExt : LocalVideoScanner.VIDEO_EXTENSIONS) {
				if (videoExt.equalsIgnoreCase(dotExt)) {
					return R.drawable.video_big;
				}
			}
		}
		return R.drawable.file_other;
	}
}
