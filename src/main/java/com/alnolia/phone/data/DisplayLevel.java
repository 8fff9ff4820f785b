/*
 * A serializable wrapper around one int level, read through getValue and created from JSON by
 * DisplayLevelTypeAdapter.
 */
package com.alnolia.phone.data;

import java.io.Serializable;

public class DisplayLevel implements Serializable {
    public int value;

    public DisplayLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
