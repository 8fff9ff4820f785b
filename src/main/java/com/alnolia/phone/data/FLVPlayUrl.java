/*
 * Pairs a play URL with its DisplayLevel; getDisplayLevel unwraps the int and needs display_level
 * to be non-null.
 */
package com.alnolia.phone.data;

import java.io.Serializable;

public class FLVPlayUrl implements Serializable {
    public String url_play;
    public DisplayLevel display_level;

    public int getDisplayLevel() {
        return display_level.getValue();
    }

}
