/*
 * Top-level payload holding the top banner items, the content blocks, the per-block configs and a
 * radar flag.
 */
package com.alnolia.phone.tab.recommend.info;

public class InfoHotData {
    public InfoTopBlock[] top_block;
    
    public InfoBlocks[] blocks;
    
    public boolean radarEnabled;
    
    public InfoBlockConfig[] block_config;
}
