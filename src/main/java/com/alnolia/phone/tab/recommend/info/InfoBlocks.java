/*
 * Groups InfoMovie items under one block id, tagged with a char type of 'L', 'S' or 'Z'.
 */
package com.alnolia.phone.tab.recommend.info;

public class InfoBlocks {
    public static final char TYPE_LONG = 'L';
    
    public static final char TYPE_SHORT = 'S';
    
    public static final char TYPE_TOPIC = 'Z';
    
    public char type;
    
    public String block_id;
    
    public InfoMovie[] data;
}
