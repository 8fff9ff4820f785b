/*
 * A plain data holder for a channel's type, its title and the Movie entries it contains.
 */
package com.alnolia.phone.data;

public class Channel {
    public String type;
    public String title;
    public Movie[] movies;
}
