/*
 * Holds one ad placement's data, filled from JSON by Gson and passed around through Java
 * serialization. The outer object carries placement details: position and part ids, display index,
 * movie id, size, source type and an array of items. Each Item is one creative with its file,
 * timing, links and tracking values. The nested constant classes group integer SDK and third-party
 * send codes and string position ids. The bounds-checked accessors read items by index and never
 * throw on a null array or a bad index.
 */
package com.alnolia.phone.data.advertisement;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 广告信息.
 * 
 */
public class Advertisement implements Serializable{
    
	private static final long serialVersionUID = 1L;
	
	public long positionId;
	public int partId;
	// 对应广告应该展示索引.
	public int index;
	public String movieId;
    // 多种数据来源.
	public AdType mAdType = AdType.FLASH_AD;
	
	/**
	 * The JSON key "len" is read into this field instead of "length".
	 */
	@SerializedName("len")
	public int length;
	// SDK类型
	public class SdkType {

    	// 默认
    	public static final int DEFAULT = 0;
    	// MOBGI
    	public static final int MOBGI_AD = 1;
        // 阿里妈妈
        public static final int ALIMAMA_AD = 2;
        // INMOBI
        public static final int INMOBI_AD = 4;
        // GDT广点通
        public static final int GDT_NATIVE_AD = 5;
        // iflytek 科大讯飞
        public static final int IFLY_TEK_AD = 8;
	}

	// 发送类型
	public class SendType {
		// 默认不发第三方
	    public static final int NOT_SEND_TO_THIRD = 0;
		// 发送至Admaster
		public static final int SEND_TO_ADMASTER = 1;
		// 发送至秒针
		public static final int SEND_TO_MIAOZHEN = 2;
		// 发送至DCM
		public static final int SEND_TO_DCM = 3;
		
	}
	
	public int width;
	public int height;
	 //多广告集
	public Item[] items;	
	
	/**
	 * Kinds of ad source; a new Advertisement starts as FLASH_AD.
	 */
	public enum AdType {
	    FLASH_AD,
		PAUSE_IMG_AD,
		OFFLINE_AD,
	}
	
	public enum AdvertisementUrlType{
		
		LOCAL,
		NET
	}
	
	/**
	 * One creative in the items array; urlType starts as NET and mPlayed as false until code
	 * changes them.
	 */
	public static class Item implements Serializable{

		private static final long serialVersionUID = 1L;
		// URL类型
		public AdvertisementUrlType urlType = AdvertisementUrlType.NET;
		// 存放目录.
		public String fileUrl;		
		// 对应广告显示展示的时间(毫秒), 投放过程可能由于运营等调整
		public int adTime;
		// 最大播放码率
		public int maxRate;
		// 是否最后一帧蒙板遮罩.
		public boolean isCover;
		// 跳转页面链接
		@SerializedName("clicklink")
		public String clickLink;
		// 检测播放链接.
		@SerializedName("thirdlink")
		public String thirdLink = "";
		public String dlLink;
		public String packageUrl;
		public String cmDlLink;
		// 广告是否已经播放.
		public boolean mPlayed = false;
		
		public String orderId;
		public String startPv;
		public String endPv;
		public long areano;
		public int index;
		
		public String startLink;
		public String endLink;
		/**
		 * The JSON key "SDKType" fills this field; the initializer gives SdkType.DEFAULT (0).
		 */
		@SerializedName("SDKType")
		public int sdkType=SdkType.DEFAULT; 
		/**
		 * Matching is case-sensitive: "a.jpg" is an image, but "a.JPG" or an empty or null fileUrl
		 * gives false.
		 */
		public boolean isImageAd(){
			return !TextUtils.isEmpty(fileUrl) && (fileUrl.endsWith(".png") || fileUrl.endsWith(".jpg") || fileUrl.endsWith(".gif"));
		}
		
		public int sendType;
		
		/**
		 * With areano 12 and index 3 this gives "&areano=12&ps=3".
		 */
		public String getPvExtParams(){
			return String.format("&areano=%s&ps=%s",areano,index);
		}
		
		/**
		 * Gives "" when startPv is null or empty; otherwise the extra parameters are appended, so
		 * "p?a=1" becomes "p?a=1&areano=12&ps=3".
		 */
		public String getStartPv(){
			return TextUtils.isEmpty(startPv)?"":startPv + getPvExtParams();
		}

		public String getEndPv(){
			return TextUtils.isEmpty(endPv)?"":endPv + getPvExtParams();
		}
	}
	
	// 广告位 id
	public class AdPosition{
		// 启动广告 
		public static final String STARTUP_AD = "2497";
		// 前贴片广告 
		public static final String FRONT_PLAY_VIDEO_AD = "2308";		
		// 暂停视频广告 
		public static final String PAUSE_VIDEO_AD = "2496";
		// 离线广告或退出广告
		public static final String OFFLINE_AD = "2803";		
		// 退出广告
		public static final String QUIT_AD = "2804";		
		// 开机时间大于6小时广告 
		public static final String POSTER_6_AD = "2801";		
		// 开机时间大于10小时广告 
		public static final String POSTER_10_AD = "2802";		
	}
	
	/**
	 * With a two-item array, index 2 or -1 gives "", and so does a null items array.
	 */
	public String getAdItemFileUrl(int index) {
		return items != null && index >= 0 && items.length > index ? items[index].fileUrl : "";
	}
	
	/**
	 * Same suffix test as Item.isImageAd, but the index is bounds-checked first, so it gives false
	 * instead of throwing.
	 */
	public boolean isImageAd(int index) {
		return (items != null && index >= 0 && items.length > index && !TextUtils
				.isEmpty(items[index].fileUrl)
				&& (items[index].fileUrl.endsWith(".png")
						|| items[index].fileUrl.endsWith(".jpg") || items[index].fileUrl
						.endsWith(".gif")));
	}
	
}
