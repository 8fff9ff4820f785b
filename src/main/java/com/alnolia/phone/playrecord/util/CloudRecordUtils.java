/*
 * Converts cloud record responses from the network into the local PlayRecord, VideoCollection and
 * VideoFollow models, then orders and deduplicates them. Each converter maps one CloudRecord per
 * entry. Along the way it turns seconds into milliseconds, 1-based episode numbers into 0-based
 * indexes, and device or view-type tokens into display names or codes. The sort and dedup helpers
 * work in place on the list they are given. matchEpisodeIndex later realigns a cloud play record
 * once episode data is available, and the open helpers launch DetailActivity from a record or a
 * movie.
 */
package com.alnolia.phone.playrecord.util;

import android.content.Context;
import android.content.Intent;

import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.VideoCollection;
import com.alnolia.data.local.VideoFollow;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.playrecord.bean.CloudCollectionRecords;
import com.alnolia.phone.playrecord.bean.CloudFollowVideoRecords;
import com.alnolia.phone.playrecord.bean.CloudPlayRecords;
import com.alnolia.phone.playrecord.bean.CloudRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 云端记录的数据处理工具类
 */
public class CloudRecordUtils {

	/**
	 * Maps each view-type category to the lowercase token used in cloud records; getViewTypeName
	 * and getViewTypeCode read the private type field directly, which the enclosing class is
	 * allowed to do.
	 */
	public enum CloudMovieViewType {

		MOVIESHORT("short"), MOVIEMUSIC("music"), MOVIELONG("long");

		private String type;

		private CloudMovieViewType(String viewType) {
			type = viewType;
		}

	}

	/**
	 * 点播列表按播放时间进行降序排序(时间大的放到前面，时间小的放到后面)
	 * 
	 * @param list
	 */
	public static void sortPlayRecords(List<PlayRecord> list) {

		// Sorts in place, newest first: updatedAt 2000 sorts ahead of 1000. Collections.sort is
		// stable, so records with equal timestamps keep their incoming order.
		Collections.sort(list, new Comparator<PlayRecord>() {

			@Override
			public int compare(PlayRecord lhs, PlayRecord rhs) {

				return compareRecords(lhs, rhs);
			}

			// Returns 1 when lhs is older, so larger timestamps move to the front.
			int compareRecords(PlayRecord lhs, PlayRecord rhs) {

				if (lhs.updatedAt < rhs.updatedAt) {

					return 1;
				} else if (lhs.updatedAt > rhs.updatedAt) {

					return -1;
				} else {

					return 0;
				}
			}
		});
	}

	/**
	 * 收藏影片列表按保存时间进行降序排序(时间大的放到前面，时间小的放到后面)
	 * 
	 * @param list
	 */
	public static void sortVideoCollections(List<VideoCollection> list) {

		// Same newest-first ordering as sortPlayRecords, keyed on the collection's updatedAt,
		// which toVideoCollections fills from storetime.
		Collections.sort(list, new Comparator<VideoCollection>() {

			@Override
			public int compare(VideoCollection lhs, VideoCollection rhs) {

				return compareCollections(lhs, rhs);
			}

			int compareCollections(VideoCollection lhs, VideoCollection rhs) {

				if (lhs.updatedAt < rhs.updatedAt) {

					return 1;
				} else if (lhs.updatedAt > rhs.updatedAt) {

					return -1;
				} else {

					return 0;
				}
			}
		});
	}

	/**
	 * 移除重复的点播列表
	 * 
	 * @param list
	 */
	public static List<PlayRecord> removeDuplicatePlayRecords(List<PlayRecord> list) {

		// Removes later copies from the given list, keeps the first occurrence of each equal
		// record, and returns the removed copies; equality is PlayRecord.equals.
		List<PlayRecord> duplicateList = new ArrayList<PlayRecord>();

		for (int i = 0; i < list.size() - 1; i++) {
			// j walks down from the end, so removing index j never shifts an element not yet
			// visited, and size() is re-read because the list shrinks. Example: [A,B,A,C,B] leaves
			// [A,B,C] and returns [A,B].
			for (int j = list.size() - 1; j > i; j--) {
				if (list.get(j).equals(list.get(i))) {

					duplicateList.add(list.remove(j));
				}
			}
		}

		return duplicateList;
	}

	/**
	 * 移除重复的收藏影片列表
	 * 
	 * @param list
	 */
	public static List<VideoCollection> removeDuplicateVideoCollections(List<VideoCollection> list) {

		// Same first-occurrence-wins dedup as removeDuplicatePlayRecords, using
		// VideoCollection.equals; the input list is modified and the removed copies are returned.
		List<VideoCollection> duplicateList = new ArrayList<VideoCollection>();

		for (int i = 0; i < list.size() - 1; i++) {
			for (int j = list.size() - 1; j > i; j--) {
				if (list.get(j).equals(list.get(i))) {

					duplicateList.add(list.remove(j));
				}
			}
		}

		return duplicateList;
	}

	/**
	 * 将网络请求返回的云端点播列表转为 {@link PlayRecord}
	 * 
	 * @param cloudPlayRecords
	 * @return
	 */
	public static List<PlayRecord> toPlayRecords(CloudPlayRecords cloudPlayRecords) {

		// A null records array yields an empty list; the response object itself must not be null.
		List<PlayRecord> list = new ArrayList<PlayRecord>();

		if (cloudPlayRecords.records != null) {
			for (CloudRecord cloudRecord : cloudPlayRecords.records) {

				PlayRecord playRecord = new PlayRecord();

				// Marks the record as coming from the cloud; matchEpisodeIndex only realigns
				// records with this flag.
				playRecord.isOnline = 1;
				// Free content (charge zero or below) gets productId 0 whatever product id was
				// sent.
				playRecord.productId = cloudRecord.charge <= 0 ? 0 : cloudRecord.productid;
				playRecord.movieId = (int) cloudRecord.movieid;
				// chaptername must be non-null; the whole-series name 全集 becomes an empty
				// sub-name.
				String chaptername = cloudRecord.chaptername.equals("全集") ? "" : cloudRecord.chaptername;
				playRecord.name = cloudRecord.movietitle;
				playRecord.subName = chaptername;
				playRecord.bitrate = parseBitrate(cloudRecord.bitrate);
				playRecord.type = ChannelType.getMovieType(cloudRecord.movietype);
				playRecord.updatedAt = cloudRecord.playtime * 1000L;// 更新时间（秒计算，再转为毫秒）
				playRecord.duration = cloudRecord.movielength * 1000;// 毫秒
				// movietiming is narrowed to int before scaling, so 95 seconds becomes 95000 ms.
				playRecord.position = (new Long(cloudRecord.movietiming).intValue()) * 1000;// 毫秒
				playRecord.url = cloudRecord.vodaddress;
				playRecord.subid = cloudRecord.subid;
				// Cloud episodes count from 1 and local indexes from 0: episodeid 3 gives index 2,
				// and 0 or negative falls back to the first episode.
				playRecord.index = cloudRecord.episodeid <= 0 ? 0 : cloudRecord.episodeid - 1;
				// devicetype must be non-null, since getDeviceName calls equals on it.
				playRecord.deviceName = getDeviceName(cloudRecord.devicetype);
				playRecord.deviceType = cloudRecord.devicetype;
				playRecord.photoGallery = cloudRecord.screenshot;
				playRecord.notified = cloudRecord.notified;
				playRecord.version = cloudRecord.version;
				list.add(playRecord);
			}
		}

		return list;
	}

	/**
	 * 将网络请求返回的云端收藏影片列表转为 {@link VideoCollection}
	 * 
	 * @param cloudCollectionRecords
	 * @return
	 */
	public static List<VideoCollection> toVideoCollections(CloudCollectionRecords cloudCollectionRecords) {

		// Same field mapping as toPlayRecords, but the timestamp comes from storetime and there is
		// no bitrate, duration or position; a null records array yields an empty list.
		List<VideoCollection> list = new ArrayList<VideoCollection>();

		if (cloudCollectionRecords.records != null) {
			for (CloudRecord cloudRecord : cloudCollectionRecords.records) {

				VideoCollection videoCollection = new VideoCollection();

				videoCollection.isOnline = 1;
				videoCollection.productId = cloudRecord.charge <= 0 ? 0 : cloudRecord.productid;
				videoCollection.movieId = (int) cloudRecord.movieid;
				String chaptername = cloudRecord.chaptername.equals("全集") ? "" : cloudRecord.chaptername;
				videoCollection.name = cloudRecord.movietitle;
				videoCollection.subName = chaptername;
				videoCollection.type = ChannelType.getMovieType(cloudRecord.movietype);
				videoCollection.updatedAt = cloudRecord.storetime * 1000L;// 更新时间（秒计算，再转为毫秒）
				videoCollection.url = cloudRecord.vodaddress;
				videoCollection.subid = cloudRecord.subid;
				videoCollection.index = cloudRecord.episodeid <= 0 ? 0 : cloudRecord.episodeid - 1;
				videoCollection.deviceName = getDeviceName(cloudRecord.devicetype);
				videoCollection.deviceType = cloudRecord.devicetype;
				videoCollection.photoGallery = cloudRecord.screenshot;
				videoCollection.viewType = cloudRecord.viewtype;
				// The poster path gets a leading slash plus the numeric view-type code: a "music"
				// record passes 103, an unrecognised type passes 1.
				videoCollection.poster = Movie.getPosterUrl(("/" + cloudRecord.bigposter), getViewTypeCode(cloudRecord.viewtype));
				videoCollection.notified = cloudRecord.notified;
				videoCollection.version = cloudRecord.version;
				list.add(videoCollection);
			}
		}

		return list;
	}

	/**
	 * 将网络请求返回的云端关注列表转为 {@link VideoFollow}
	 * 
	 * @param cloudFollowVideoRecords
	 * @return
	 */
	public static List<VideoFollow> toVideoFollows(CloudFollowVideoRecords cloudFollowVideoRecords) {

		// Same mapping as toVideoCollections, producing VideoFollow objects from the follow
		// response.
		List<VideoFollow> list = new ArrayList<VideoFollow>();

		if (cloudFollowVideoRecords.records != null) {
			for (CloudRecord cloudRecord : cloudFollowVideoRecords.records) {

				VideoFollow videoFollow = new VideoFollow();

				videoFollow.isOnline = 1;
				videoFollow.productId = cloudRecord.charge <= 0 ? 0 : cloudRecord.productid;
				videoFollow.movieId = (int) cloudRecord.movieid;
				String chaptername = cloudRecord.chaptername.equals("全集") ? "" : cloudRecord.chaptername;
				videoFollow.name = cloudRecord.movietitle;
				videoFollow.subName = chaptername;
				videoFollow.type = ChannelType.getMovieType(cloudRecord.movietype);
				videoFollow.updatedAt = cloudRecord.storetime * 1000L;// 更新时间（秒计算，再转为毫秒）
				videoFollow.url = cloudRecord.vodaddress;
				videoFollow.subid = cloudRecord.subid;
				videoFollow.index = cloudRecord.episodeid <= 0 ? 0 : cloudRecord.episodeid - 1;
				videoFollow.deviceName = getDeviceName(cloudRecord.devicetype);
				videoFollow.deviceType = cloudRecord.devicetype;
				videoFollow.photoGallery = cloudRecord.screenshot;
				videoFollow.viewType = cloudRecord.viewtype;
				videoFollow.poster = Movie.getPosterUrl(("/" + cloudRecord.bigposter), getViewTypeCode(cloudRecord.viewtype));
				videoFollow.notified = cloudRecord.notified;
				videoFollow.version = cloudRecord.version;
				list.add(videoFollow);
			}
		}

		return list;
	}

	/**
	 * Starts from the phone label, so an unrecognised token also reads as phone; a null token
	 * throws from equals.
	 */
	private static String getDeviceName(String deviceType) {

		String device = "手机";

		if (deviceType.equals("phone")) {
			device = "手机";
		} else if (deviceType.equals("pad")) {
			device = "Pad";
		} else if (deviceType.equals("pc")) {
			device = "电脑";
		} else if (deviceType.equals("tv")) {
			device = "TV";
		}
		return device;
	}

	/**
	 * Strips the "kbps" suffix and parses the rest: "800kbps" gives 800, null or empty gives 0,
	 * and other non-numeric text makes Integer.parseInt throw NumberFormatException.
	 */
	private static int parseBitrate(String bitrate) {

		if (bitrate == null || bitrate.equals("")) return 0;

		bitrate = bitrate.replace("kbps", "");
		return Integer.parseInt(bitrate);
	}

	/**
	 * Only cloud records are touched and local ones come back unchanged; the same object is
	 * updated and returned.
	 */
	public static PlayRecord matchEpisodeIndex(EpisodeList episodeList, PlayRecord playRecord) {

		if (playRecord.isOnline == 1) {

			// 当分集信息获取到以后，根据云记录版本集数信息匹配到云盘版本集数
			inner_for: {
				// Scans every part of every episode for the record's subid; episodeList.episodes
				// and each parts array must be non-null.
				for (int i = 0; i < episodeList.episodes.length; i++) {
					for (int j = 0; j < episodeList.episodes[i].parts.length; j++) {
						int subid = episodeList.episodes[i].parts[j].id;
						
						if (playRecord.subid == subid) {
							playRecord.index = episodeList.episodes[i].index;

							// Leaves the whole labelled block, not just the inner loop, so the
							// reset to index 0 below runs only when no part matched.
							break inner_for;
						}
					}
				}
				// 更新后的EpisodeList未包含当前云端版本，暂时设置为第一集
				playRecord.index = 0;
			}
		}

		return playRecord;
	}

	/**
	 * 通过本地点播列表打开详情页面
	 * 
	 * @param context
	 * @param playRecord
	 */
	public static void openDetailFromRecord(Context context, PlayRecord playRecord) {

		// Passes id, type, title and product id with referer "101", the same extras keys
		// openDetailForMovie uses.
		Intent in = new Intent(context, DetailActivity.class);
		in.putExtra("id", playRecord.movieId);
		in.putExtra("type", playRecord.type);
		in.putExtra("title", playRecord.name);
		in.putExtra("productId", playRecord.productId);
		in.putExtra("referer", "101");
		context.startActivity(in);
	}

	/**
	 * 通过影片对象打开详情页面
	 * 
	 * @param context
	 * @param movie
	 */
	public static void openDetailForMovie(Context context, Movie movie) {

		Intent in = new Intent(context, DetailActivity.class);
		in.putExtra("id", movie.id);
		in.putExtra("type", movie.type);
		in.putExtra("title", movie.title);
		in.putExtra("productId", movie.productId);
		in.putExtra("referer", "101");
		context.startActivity(in);
	}

	/**
	 * 影片大类代码转为名称：101、102为短片，103为音乐，其他为长片
	 * 
	 * @param viewType
	 * @return
	 */
	public static String getViewTypeName(int viewType) {

		// 101 and 102 both become "short", so a round trip through getViewTypeCode changes 101
		// into 102, and any long code comes back as 1.
		switch (viewType) {
			case 101:
			case 102:
				return CloudMovieViewType.MOVIESHORT.type;
			case 103:
				return CloudMovieViewType.MOVIEMUSIC.type;
			default:
				return CloudMovieViewType.MOVIELONG.type;
		}
	}

	/**
	 * 影片大类名称转为代码：短片为102，音乐为103，其他为1
	 * 
	 * @param viewTypeName
	 * @return
	 */
	public static int getViewTypeCode(String viewTypeName) {

		// viewTypeName must be non-null; anything other than "short" or "music", including "long",
		// returns 1.
		if (viewTypeName.equals(CloudMovieViewType.MOVIESHORT.type)) return 102;
		if (viewTypeName.equals(CloudMovieViewType.MOVIEMUSIC.type)) return 103;

		return 1;
	}
}
