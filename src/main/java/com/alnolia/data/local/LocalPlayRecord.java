/*
 * A play position record for a local file, looked up by path, with position and duration stored as
 * integers.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

public class LocalPlayRecord extends BaseInfo {
    
    @DbField(isNull = false, type = DataType.TEXT)
    public String path;
    
    @DbField(isNull = false, type = DataType.TEXT)
    public String name;
    
    @DbField(isNull = false, type = DataType.INTEGER)
    public int position;
    
    @DbField(isNull = false, type = DataType.INTEGER)
    public int duration;
    
    public long videoSize; //视频大小，用于在历史记录列表显示，运行时从文件中获取
    
    public boolean isFinished() {
        // Example: position 5400 with duration 5400 counts as finished; a duration of 0 never
        // does, even with position 0.
        return (duration > 0 && position == duration);
    }

    @Override
    public String toString() {
        return "[name=" + name + " path=" + path + " position=" + position
             + " duration=" + duration + "]";
    }
}
