/*
 * One extra home module: its name becomes the group title and its movies become rows in
 * CinemaHomeListAdapter.
 */
package com.alnolia.phone.cinema.info;

public class InfoCinemaHomeExtra {

    public int indexRec;

    public String moduleName;

    public InfoCinemaHomeMovie[] movies;

}
