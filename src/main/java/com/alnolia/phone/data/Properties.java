/*
 * Version string paired with an md5 value, both kept as strings.
 */
package com.alnolia.phone.data;

public class Properties {
    public String version;

    public String md5;
}
