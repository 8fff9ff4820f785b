/*
 * One movie type entry with an id, a display name and a second name.
 */
package com.alnolia.phone.cinema.info;

public class InfoCinemaType {

    public int id;

    public String name;

    public String enName;

}
