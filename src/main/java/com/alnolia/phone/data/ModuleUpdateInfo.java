/*
 * Extends Properties with an update flag and a URL string.
 */
package com.alnolia.phone.data;

public class ModuleUpdateInfo extends Properties {
	public boolean update;
	public String url;
}
