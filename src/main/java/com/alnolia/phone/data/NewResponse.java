package com.alnolia.phone.data;

/**
 * Model of api response data. It contains an {@link #error} and actual
 * {@link #data}
 */
public class NewResponse<T> {
    public String apiVersion;
    public Error error;
    public T[] data;
}
