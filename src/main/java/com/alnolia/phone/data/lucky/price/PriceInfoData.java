/*
 * Holds one lucky-draw event: its text, counts, time, image and share details. It also holds
 * ordered arrays of process steps, awards by rank and winners by rank with phone numbers. All
 * types are Serializable, so the whole graph can be passed as one object.
 */
package com.alnolia.phone.data.lucky.price;

import java.io.Serializable;

/**
 * 幸运大奖信息.
 * @ClassName: PriceInfoData
 * 
 */
public class PriceInfoData implements Serializable{
    public String info;
    public int method0;
    public int method1;
    public int number;
    public long time;
    public String enable;
    public String img;
    public PriceProcess[] process;
    public String shareaddr;
    public String sharewords;
    
    /**
     * Each award pairs a rank with its prize name and count; winners reuse rank to say which award
     * they won.
     */
    public PriceAward[] award;
    public PriceWinners[] winners;
    
    public static class PriceProcess implements Serializable{
        public String step;
        public String info;
    }
    
    public static class PriceAward implements Serializable{
        public int rank;
        public String award;
        public String num;
    }
    
    public static class PriceWinners implements Serializable{
        public int rank;
        public String phonenum;
    }
    
  	public String toPricePartInfo(){
  		return null;
  	}
}
