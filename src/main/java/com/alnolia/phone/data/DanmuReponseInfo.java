/*
 * Holds a single numeric status field read from a reply.
 */
package com.alnolia.phone.data;

public class DanmuReponseInfo {
    public int status;
}
