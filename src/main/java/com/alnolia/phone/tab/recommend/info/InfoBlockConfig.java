/*
 * Describes one recommendation block's settings: its type, id and title, whether a more link and
 * hot words apply, and its jump target.
 */
package com.alnolia.phone.tab.recommend.info;

import com.alnolia.phone.data.JumpTarget;

public class InfoBlockConfig {
    public String block_type;
    public String block_id;
    public String block_title;
    public boolean have_more;
    public boolean is_heng_tu;
    public String more_link;
    public boolean is_app_recommend;
    public InfoHotWords[] hot_words;
    public String action;
    public JumpTarget target;
}
