/*
 * Holds the startup image response: an API version and a data part that carries the image address.
 */
package com.alnolia.phone.data.advertisement;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StartupImageInfo implements Serializable{
	private static final long serialVersionUID = 7027094785553838597L;
	public String apiVersion;
	public Data data;
	public static class Data implements Serializable{
		private static final long serialVersionUID = 1L;
		/**
		 * The JSON key "image" fills imageUrl.
		 */
		@SerializedName("image")
		public String imageUrl;
	}
}
