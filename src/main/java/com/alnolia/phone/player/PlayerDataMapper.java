/*
 * Converts VIP-service response objects into the app's general data model. It maps categories into
 * a sort filter plus three preselected filters, builds paged movie lists and movie details, and
 * turns sub-episode lists into EpisodeLists whose episodes hold one part with one URL per quality
 * profile. It also builds EpisodeLists from recommendation responses, formats view counts and
 * durations for display, and overlays authority data onto an existing EpisodeList. All methods are
 * static, and the only shared state is the sub-episode comparator.
 */
package com.alnolia.phone.player;

import android.text.TextUtils;

import com.alnolia.data.MovieType;
import com.alnolia.logging.Log2;
import com.alnolia.phone.data.AuthorityData;
import com.alnolia.phone.data.AuthorityInfo;
import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.Episode.Part;
import com.alnolia.phone.data.Episode.Part.URL;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.FLV;
import com.alnolia.phone.data.Filter;
import com.alnolia.phone.data.Filter.NamedValue;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.MovieList;
import com.alnolia.phone.data.ProductAuthority;
import com.alnolia.phone.data.RecommendResponse;
import com.alnolia.phone.data.VipCategory;
import com.alnolia.phone.data.VipEpisodeList;
import com.alnolia.phone.data.VipEpisodeList.VipSubEpisode;
import com.alnolia.phone.data.VipMovie;
import com.alnolia.phone.data.VipMovieList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class PlayerDataMapper {

	/**
	 * Orders sub-episodes by ascending subId; toEpisodeList uses it to sort the response array
	 * before grouping rows.
	 */
	private static Comparator<VipSubEpisode> subEpisodeComparator = new Comparator<VipSubEpisode>() {
		@Override
		public int compare(VipSubEpisode o1, VipSubEpisode o2) {
			if (o1.subId > o2.subId) {
				return 1;
			}
			
			if (o1.subId < o2.subId) {
				return -1;
			}
			
			return 0;
		}
	};
	
	public static Category toCategory(VipCategory category) {
		if (category == null) {
			return null;
		}
		
		Category result = new Category();
		
		// orders
		result.orders = new Filter();
		result.orders.name = "order";
		result.orders.label = "排序";
		// Only the first three view types are mapped, so viewTypeList needs at least three
		// entries.
		result.orders.values = new NamedValue[category.viewTypeList.length];
		
		result.orders.values[0] = new NamedValue();
		result.orders.values[0].label = category.viewTypeList[0].name;
		result.orders.values[0].value = String.valueOf(category.viewTypeList[0].id);

		result.orders.values[1] = new NamedValue();
		result.orders.values[1].label = category.viewTypeList[1].name;
		result.orders.values[1].value = String.valueOf(category.viewTypeList[1].id);

		result.orders.values[2] = new NamedValue();
		result.orders.values[2].label = category.viewTypeList[2].name;
		result.orders.values[2].value = String.valueOf(category.viewTypeList[2].id);
		
		// filters
		result.filters = new Filter[3];
		
		// category
		result.filters[0] = new Filter();
		result.filters[0].name = "category";
		result.filters[0].label = "类型";
		result.filters[0].values = new NamedValue[category.movieTypeList.length];
		
		for (int i = 0; i < result.filters[0].values.length; i++) {
			result.filters[0].values[i] = new NamedValue();
			result.filters[0].values[i].label = category.movieTypeList[i].name;
			result.filters[0].values[i].value = String.valueOf(category.movieTypeList[i].id);
		}
		
		// The first value of each filter is marked as the default and preselected; an empty source
		// list leaves that filter with no selection.
		if (result.filters[0].values.length > 0) {
			result.filters[0].values[0].defaults = true;
			result.filters[0].setSelectedValue(result.filters[0].values[0]);
		}
		
		// area
		result.filters[1] = new Filter();
		result.filters[1].name = "area";
		result.filters[1].label = "地区";
		result.filters[1].values = new NamedValue[category.movieAreaList.length];
		
		for (int i = 0; i < result.filters[1].values.length; i++) {
			result.filters[1].values[i] = new NamedValue();
			result.filters[1].values[i].label = category.movieAreaList[i].name;
			result.filters[1].values[i].value = String.valueOf(category.movieAreaList[i].id);
		}
		
		if (result.filters[1].values.length > 0) {
			result.filters[1].values[0].defaults = true;
			result.filters[1].setSelectedValue(result.filters[1].values[0]);
		}
		
		// year
		result.filters[2] = new Filter();
		result.filters[2].name = "year";
		result.filters[2].label = "年份";
		result.filters[2].values = new NamedValue[category.movieYearList.length];
		
		for (int i = 0; i < result.filters[2].values.length; i++) {
			result.filters[2].values[i] = new NamedValue();
			result.filters[2].values[i].label = category.movieYearList[i].name;
			result.filters[2].values[i].value = String.valueOf(category.movieYearList[i].id);
		}
		
		if (result.filters[2].values.length > 0) {
			result.filters[2].values[0].defaults = true;
			result.filters[2].setSelectedValue(result.filters[2].values[0]);
		}
		
		return result;
	}
	
	public static MovieList toMovieList(VipMovieList list, int page, int pageSize) {
		if (list == null) {
			return null;
		}
		
		MovieList m = new MovieList();
		m.totalItems = list.totalNum;
		m.pageIndex = page;
		// Rounds up. For example, 45 items at 20 per page gives 45 % 20 = 5, so 45 / 20 + 1 = 3
		// pages. pageSize must be non-zero.
		m.totalPages = (list.totalNum % pageSize == 0)? list.totalNum / pageSize : list.totalNum / pageSize + 1;
		m.itemsPerPage = pageSize;
		
		m.items = new Movie[list.movieResultList.length];
		for (int i = 0; i < m.items.length; i++) {
			Movie movie = new Movie();
			VipMovieList.VipMovie sm = list.movieResultList[i];
			movie.id = sm.movieId;
			movie.title = sm.movieName;
			movie.attract = sm.movieDesc;
			movie.score = sm.movieScore;
			movie.poster = sm.image;
			movie.productId = sm.productId;
			movie.type = sm.productType;
			m.items[i] = movie;
		}

		return m;
	}
	
	/**
	 * Linear scan by episode index that returns null when nothing matches; toEpisodeList uses that
	 * null to spot the first row for a subId.
	 */
	private static Episode findEpisodeByIndex(List<Episode> episodes, int index) {
		for (Episode e : episodes) {
			if (e.index == index) {
				return e;
			}
		}
		
		return null;
	}

	public static EpisodeList toEpisodeList(VipEpisodeList list, Movie movie,
			VipMovie vipMovie, boolean preview, String screenShot) {
		if (list == null) {
			return null;
		}

		// sort
		if (list.submovieList.length > 0) {
			// Arrays.asList is backed by the array, so the caller's VipEpisodeList is reordered in
			// place, and episodes are created in ascending subId order.
			Collections.sort(Arrays.asList(list.submovieList), subEpisodeComparator);
		}

		EpisodeList el = new EpisodeList();

		List<Episode> episodeArray = new ArrayList<Episode>();
		// Maps each subId to its URLs in first-seen order; several rows with the same subId become
		// several quality URLs of one episode.
		LinkedHashMap<Integer, List<URL>> urlList = new LinkedHashMap<Integer, List<URL>>();
		el.id = movie.id;
		el.type = movie.type;
		el.title = movie.title;
		el.displayType2 = movie.displayType2;
		el.downloadable = false;
		el.productId = vipMovie.productId;

		for (int i = 0; i < list.submovieList.length; i++) {
			VipSubEpisode episode = list.submovieList[i];
			
			// In preview mode, a type-1 chapter whose title contains the fixed marker gets it
			// replaced. This also changes the source row.
			if (preview && episode.chapterType == 1 && episode.chapterTitle.contains("全集")) {
				episode.chapterTitle = episode.chapterTitle.replace("全集", "试看");
			}

			// Outside preview mode, rows with chapterType 2 are dropped entirely and produce
			// neither an episode nor a URL.
			if (!preview && episode.chapterType == 2) {
				Log2.debug("");
				continue;
			}

			Episode e = findEpisodeByIndex(episodeArray, episode.subId);
			List<URL> urls = urlList.get(episode.subId);

			// Only the first row for a subId creates the Episode, so its title, free flag and
			// advance flag come from that row; the placeholder part made here is replaced in the
			// second pass.
			if (e == null) {
				e = new Episode(1);
				Part part = new Part(1);

				if (episode.chapterType == 2) {
					e.advance = "true";
				} else {
					e.advance = "false";
				}

				e.index = episode.subId;
				e.label = "";
				e.title = episode.chapterTitle;
				e.isEpisodeFree = (episode.free == 0);
				part.index = 0;
				part.id = episode.subId;
				part.screen_shot = screenShot;

				e.addPart(part, 0);
				episodeArray.add(e);
			}

			if (urls == null) {
				urls = new ArrayList<URL>();
			}

			URL url = new URL();
			// Maps stream height to a profile code: 320 to 1, 480 to 2, 720 to 3, 1080 to 4,
			// anything else to 0. UrlProfileSelector names only codes 1 to 4.
			switch (episode.type) {
			case 320:
				url.profile = 1;
				break;
			case 480:
				url.profile = 2;
				break;
			case 720:
				url.profile = 3;
				break;
			case 1080:
				url.profile = 4;
				break;
			default:
				url.profile = 0;
			}

			// previews play the rurl
			if (preview) {
				url.url = episode.rurl;
			} else {
				url.url = episode.url;
			}

			urls.add(url);
			urlList.put(episode.subId, urls);
		}

		// Second pass: for each subId, part 0 is rebuilt with room for all its URLs, copying
		// index, id and screenshot from the placeholder. For example, rows (subId 3, 480) and
		// (subId 3, 720) give one episode whose part holds two URLs with profiles 2 and 3. The
		// lookup below finds an episode for every key, because each key was added in an iteration
		// that also ensured an episode for that subId.
		Integer[] keys = urlList.keySet().toArray(new Integer[0]);
		for (int i = 0; i < keys.length; i++) {
			int sub = keys[i];
			Episode e = findEpisodeByIndex(episodeArray, sub);
			List<URL> urls = urlList.get(sub);

			Part p = e.parts[0];
			Part p2 = new Part(urls.size());
			p2.index = p.index;
			p2.id = p.id;
			p2.screen_shot = p.screen_shot;

			for (int j = 0; j < urls.size(); j++) {
				p2.addURL(urls.get(j), j);
			}

			e.addPart(p2, 0);
		}

		el.episodes = episodeArray.toArray(new Episode[0]);

		return el;
	}

	public static Movie toMovie(VipMovie vipMovie) {
		if (vipMovie == null) {
			return null;
		}

		Movie movie = new Movie();
		movie.id = vipMovie.movieInfo.movieId;
		movie.type = vipMovie.productType;
		movie.productId = vipMovie.productId;
		movie.title = vipMovie.movieInfo.movieName;
		movie.displayType2 = 2;

		// The price arrives in hundredths, so 1990 becomes 19.9.
		movie.price = ((double) vipMovie.price) / 100;

		movie.year = String.valueOf(vipMovie.movieInfo.year);
		movie.score = Double.valueOf(vipMovie.movieInfo.rating);
		movie.title = vipMovie.movieInfo.movieName;
		movie.actorName = "演员";
		movie.directorName = "导演";
		movie.directors = new String[vipMovie.movieInfo.director.length];
		movie.poster = vipMovie.movieInfo.screenshotUrl;
		for (int i = 0; i < movie.directors.length; i++) {
			movie.directors[i] = vipMovie.movieInfo.director[i].name;
		}
		movie.actors = new String[vipMovie.movieInfo.actor.length];
		for (int i = 0; i < movie.actors.length; i++) {
			movie.actors[i] = vipMovie.movieInfo.actor[i].name;
		}
		movie.actors = new String[vipMovie.movieInfo.actor.length];
		for (int i = 0; i < movie.actors.length; i++) {
			movie.actors[i] = vipMovie.movieInfo.actor[i].name;
		}
		movie.area = vipMovie.movieInfo.area.name;
		movie.tags = new String[vipMovie.movieInfo.type.length];
		for (int i = 0; i < movie.tags.length; i++) {
			movie.tags[i] = vipMovie.movieInfo.type[i].name;
		}

		// Strips anything shaped like an HTML tag, so "<p>Story</p>" becomes "Story"; entities are
		// left as they are.
		movie.intro = vipMovie.movieInfo.description.replaceAll("<[^>]+>", "");

		return movie;
	}

	/**
	 * Each flv becomes one episode with a single part and a single URL taken from flv.urls[0], so
	 * every flv needs at least one URL. The episode index is the array position.
	 */
	public static EpisodeList toEpisodeListFromRecommend(
			RecommendResponse response, int type) {
		
		EpisodeList list = new EpisodeList();
		list.id = response.id;
		list.type = type;
		list.title = "";
		list.label = response.title;
		list.displayType2 = 2;

		list.episodes = new Episode[response.flvs.length];
		for (int i = 0; i < list.episodes.length; i++) {
			Episode episode = new Episode();
			FLV flv = response.flvs[i];
			episode.index = i;
			episode.label = flv.episode_title;
			episode.title = flv.episode_title;
			
			episode.parts = new Part[1];
			Part part = new Part(1);
			part.index = 0;
			part.id = Integer.valueOf(flv.movie_id);

			URL url = new URL();
			url.profile = flv.urls[0].getDisplayLevel();
			url.url = flv.urls[0].url_play;
			part.addURL(url, 0);
			
			episode.playtimes = formatWatchCount(flv.playtimes);
			episode.img = Movie.getPosterUrl(flv.img, type);
			episode.movie_length = formatDuration(flv.movie_length);
			// The raw seconds value is also stored as the URL's play length; a parse failure is
			// ignored and leaves it at its default.
			try {
				part.urls[0].play_length = Long.parseLong(flv.movie_length);
			} catch (Exception e) {
				// ignore
			}
			
			// Note: 短视频处理
			if (MovieType.isShortVideo(type) && flv.img != null) {
				part.screen_shot = flv.img;
			}

			episode.parts[0] = part;
			
			list.episodes[i] = episode;
		}
		return list;
	}
	
	/**
	 * Scales the raw count by 5 before choosing the text. For example, "300" gives 1500, which
	 * falls in the 1000 branch and prints 1500 with the suffix; "50" gives 250, which is
	 * multiplied again by 8 to 2000. Raw values below 2 end up under 10 and get the fixed fallback
	 * text. Non-numeric input returns null.
	 */
	public static String formatWatchCount(String playTimes) {
		String result = null;
		try {
			int watchCount = Integer.parseInt(playTimes) * 5;
			if (watchCount - 10000 >= 0) {
				result = Integer.toString(watchCount) + "人看过";
			} else if (watchCount - 1000 >= 0) {
				result = Integer.toString(watchCount) + "人看过";
			} else if (watchCount >= 10 && watchCount < 1000) {
				watchCount *= 8;
				result = Integer.toString(watchCount) + "人看过";
			} else {
				result = "不到1千人看过";
			}
		} catch (Exception e) {
			// ignore
		}
		return result;
	}
	
	/**
	 * Turns seconds into mm:ss with each part padded to two digits, so "125" gives 2 minutes 5
	 * seconds, printed "02:05". Minutes above 99 print in full, so "6000" gives "100:00". Null or
	 * empty input returns null, and non-numeric text throws NumberFormatException.
	 */
	public static String formatDuration(String duration) {
		if (TextUtils.isEmpty(duration)) {
			return null;
		}
		int time = Integer.parseInt(duration);
		int minute = time / 60;
		int second = time % 60;
		StringBuilder builder = new StringBuilder();
		if (minute / 10 == 0) {
			builder.append("0" + Integer.toString(minute));
		} else {
			builder.append(Integer.toString(minute));
		}
		builder.append(":");
		if (second / 10 == 0) {
			builder.append("0" + Integer.toString(second));
		} else {
			builder.append(Integer.toString(second));
		}
		return builder.toString();
	}
	
	/**
	 * Returns null unless pa carries at least one AuthorityInfo. Otherwise only the first info is
	 * applied to episodeList in place, downloading is turned off, and that info's id becomes the
	 * productId.
	 */
	public static EpisodeList applyProductAuthority(ProductAuthority pa, EpisodeList episodeList) {
		EpisodeList list = null;
		
		if (pa != null && pa.infos != null && pa.infos.length > 0) {
			list = applyAuthorityInfo(episodeList, pa.infos[0]);
		
			// fill authority product id into episode list
			list.downloadable = false;
			if (episodeList != null) {
				list.title = episodeList.title;
				list.label = episodeList.label;
				list.id = episodeList.id;
			}
			list.productId = pa.infos[0].id;
		}
		return list;
	}
	
	/**
	 * For each episode, looks up authority rows by its current index and replaces part 0 with a
	 * part holding one URL per row; the part id ends up as the last row's subid. Every episode
	 * index needs an entry in the map. Afterwards each index is renumbered to its array position,
	 * so episodes indexed 3 and 5 become 0 and 1. A null map returns the list unchanged.
	 */
	public static EpisodeList applyAuthorityInfo(EpisodeList list, AuthorityInfo info) {
		HashMap<Integer, List<AuthorityData>> map = info.ensureMap();

		if (map != null) {
			for (int i = 0; i < list.episodes.length; i++) {
				Episode e = list.episodes[i];
				List<AuthorityData> auths = map.get(e.index);

				Part p = new Part(auths.size());
				for (int j = 0; j < auths.size(); j++) {
					AuthorityData auth = auths.get(j);

					URL url = new URL();
					url.profile = auth.getProfile();
					
					url.url = auth.url;
					p.addURL(url, j);

					p.id = auth.subid;
				}

				e.index = i;
				e.addPart(p, 0);
			}
		}

		return list;
	}
}
