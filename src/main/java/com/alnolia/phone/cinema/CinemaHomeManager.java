/*
 * Lazily creates one shared instance that caches the cinema home data from DataProxy, fetching
 * again only while nothing non-null has been cached.
 */
package com.alnolia.phone.cinema;

import com.alnolia.phone.cinema.info.InfoCinemaHome;
import com.alnolia.phone.data.DataProxy;

public class CinemaHomeManager {

	private InfoCinemaHome cinemaHome;

	private static CinemaHomeManager instance;
	
	public static synchronized CinemaHomeManager getInstance() {
		if (instance == null) {
			instance = new CinemaHomeManager();
		}
		return instance;
	}
	
	public InfoCinemaHome getCinemaHome2() {
		if (cinemaHome == null) {
			cinemaHome = DataProxy.getInstance().getCinemaHome();
		}
		return cinemaHome;
	}
	
}
