/*
 * Holds ranking lists for four categories, one RankList entry per title with its id, poster,
 * rating, tags and year.
 */
package com.alnolia.phone.data.ranking;

import java.util.List;

public class RankingInfo {
	public List<RankList> movie;
	public List<RankList> teleplay;
	public List<RankList> anime;
	public List<RankList> tv;
	
	public static class RankList {
		public String area;
		public String artist;
		public String attract;
		public int movieid;
		public String poster;
		public String rating;
		public String tags;
		public String title;
		public String version;
		public String year;
	}
}
