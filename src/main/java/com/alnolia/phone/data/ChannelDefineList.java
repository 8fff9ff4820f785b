/*
 * Wraps a list of ChannelDefine entries, which can be reached through the public field or through
 * the getter and setter.
 */
package com.alnolia.phone.data;

import java.util.List;

public class ChannelDefineList {
    public List<ChannelDefine> data;

    public List<ChannelDefine> getData() {
        return data;
    }

    public void setData(List<ChannelDefine> data) {
        this.data = data;
    }

}
