/*
 * Filter choices for VIP browsing (type, area, year and view order) plus the current pick in each
 * of the first three lists. The picks are transient, so serialization skips them and a new
 * instance starts at -1. Each ge…Index getter then falls back to its default of 0 until a setter
 * stores a value.
 */
package com.alnolia.phone.data;

public class VipCategory {
    public VipMovieType[] movieTypeList;

    public VipMovieArea[] movieAreaList;

    public VipMovieYear[] movieYearList;

    public VipViewType[] viewTypeList;

    /** 赋值初始为-1,表示未初始化
     * 当为 0时表明 是全部
     */
    private transient int mTypeIndex = -1;

    private transient int mAreaIndex = -1;

    private transient int mYearIndex = -1;

    /**
     * No bounds check against movieTypeList; passing -1 makes the getter return the default again.
     */
    public void setTypeIndex(int index) {
        mTypeIndex = index;
    }

    public int geTypeIndex() {
        return mTypeIndex != -1 ? mTypeIndex : getTypeDefaultIndex();
    }

    public int getTypeDefaultIndex() {
        return 0;
    }

    public void setAreaIndex(int index) {
        mAreaIndex = index;
    }

    public int geAreaIndex() {
        return mAreaIndex != -1 ? mAreaIndex : getAreaDefaultIndex();
    }

    public int getAreaDefaultIndex() {
        return 0;
    }

    public void setYearIndex(int index) {
        mYearIndex = index;
    }

    public int geYearIndex() {
        return mYearIndex != -1 ? mYearIndex : getYearDefaultIndex();
    }

    public int getYearDefaultIndex() {
        return 0;
    }

    public static class VipViewType {
        public String name;
        public int id;
        public String orderByType;
    }

    public static class VipMovieArea {
        public String name;
        public int id;
        /**
         * One area option can cover several area ids.
         */
        public int[] areaIdList;
    }

    public static class VipMovieYear {
        public String name;
        public int id;
        /**
         * beginTime and endTime bound the range that this year option stands for.
         */
        public int beginTime;
        public int endTime;
    }

    public static class VipMovieType {
        public String name;
        public String enName;
        public int id;
    }

}
