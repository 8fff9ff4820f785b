package com.alnolia.phone.data;

/**
 * Model of api response data. It contains an {@link #error} and actual
 * {@link #data}
 */
public class Response<T> {
    public int rtn;

    public String apiVersion;

    public T data;

    public Error error;
}
