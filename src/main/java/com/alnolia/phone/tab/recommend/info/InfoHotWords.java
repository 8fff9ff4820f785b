/*
 * Hot-word entry pairing display words with an action, a jump target and a type string; it is
 * Serializable so Java serialization can carry it.
 */
package com.alnolia.phone.tab.recommend.info;

import com.alnolia.phone.data.JumpTarget;

import java.io.Serializable;

public class InfoHotWords implements Serializable {
    private static final long serialVersionUID = 1L;
    public String action;
    public JumpTarget action_target;
    public String target;
    public String type;
    public String words;
}
