/*
 * Pairs a numeric status with the CommentInfo page that the reply carries.
 */
package com.alnolia.phone.data;

public class CommentResponse {

    public int status;
    public CommentInfo data;

}
