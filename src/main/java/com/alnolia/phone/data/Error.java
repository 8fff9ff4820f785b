/*
 * A plain holder for an error's numeric code and its message text.
 */
package com.alnolia.phone.data;

public class Error {
    public int code;
    public String message;
}
