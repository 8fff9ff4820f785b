/*
 * Holds a native ad's landing link and title, plus URL, aspect ratio and size for its screenshot
 * and icon.
 */
package com.alnolia.phone.data.advertisement;

import java.io.Serializable;

public class InMobiAdInfo implements Serializable{
	public String landingURL;
	public String title;
	public AdInfo screenshots;
	public AdInfo icon;

	public static class AdInfo{
		public String url;
		public double aspectRatio;
		public int height;
		public int width;
	}
}
