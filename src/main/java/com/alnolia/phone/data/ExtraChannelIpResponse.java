/*
 * Holds one int field, canShow, read from a reply.
 */
package com.alnolia.phone.data;

public class ExtraChannelIpResponse {

    public int canShow;

}
