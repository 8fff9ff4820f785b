/*
 * Return code plus an array of VideoCaption entries; both classes are Serializable.
 */
package com.alnolia.phone.data;

import java.io.Serializable;

public class VideoCaptionList implements Serializable{
    private static final long serialVersionUID = 1L;
    
    public int ret;
    
    public VideoCaption[] sublist;
}
