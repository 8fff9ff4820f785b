/*
 * Holds a reply's numeric status together with a data string and a flag string.
 */
package com.alnolia.phone.data;

public class CommentReponseInfo {
    public int status;
    public String data;
    public String flag;
}
