package com.alnolia.data.local;

import java.util.List;

public class CaptionListRecordDao extends BaseDao<CaptionListRecord>{
    public CaptionListRecordDao() {
        super(CaptionListRecord.class);
    }
    
    /**
     * 根据视频的名字去找到所有的可以下载的字幕列表
     * @param subname
     * @return
     */
    public List<CaptionListRecord> getVideoCaptionByName(String subname){
       return findListBy("filename", subname);
    }
    
    /**
     * 存储字幕记录到数据库中
     * @param record
     * @return
     */
    public long saveCaptions(CaptionListRecord record){
        // scid is the identity key: an existing row with the same scid is updated instead of
        // inserting a duplicate.
        CaptionListRecord insertRecord = findBy("scid", record.scid);
        if (insertRecord == null) {
            long id = insert(record);
            record.id = id;
        } else {
            // On update the record takes the id of the existing row, and that id is returned.
            record.id = insertRecord.id;
            update(record);
        }
        
        return record.id;
    }
    
    /**
     * 根据视频名去找到选中的字幕的列表信息
     * @param subname
     * @return
     */
    public CaptionListRecord getSelectedCaption(String subname) {
        // Returns the first caption with isSelected == 1 for this video name; null when none is
        // selected or the list is empty.
        List<CaptionListRecord> captionList = getVideoCaptionByName(subname);
        if(captionList != null && captionList.size() > 0){
            for (CaptionListRecord record : captionList) {
                if(record.isSelected == 1){
                    return record;
                }
            }
        }
        
        return null;
    }
}
