/*
 * Plain Serializable record of one search item's fields; SearchResultActivity receives these as an
 * array extra.
 */
package com.alnolia.phone.search;

import java.io.Serializable;

public class Search implements Serializable {

	/**
	 * Kept fixed so that serialized forms stay readable.
	 */
	private static final long serialVersionUID = 3L;
	public String actorName;
	public String  actors[];
	public String  directorName;
	public String directors[];
	public int  id;
	public String poster;
	public double score;
	public String singleIntro;
	public String title;
	public int  type;
	public String versionInfo;
}
