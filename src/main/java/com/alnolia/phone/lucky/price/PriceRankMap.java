/*
 * Fixed lookup from keys 3, 2 and 1 to 1, 3 and 5. getSlots(2) returns 3, and any other key, such
 * as 4, returns 0.
 */
package com.alnolia.phone.lucky.price;

import android.util.SparseArray;

/**
 * 奖品数量和奖品等级的对应表
 */
public class PriceRankMap {
	
	private final static SparseArray<Integer> rankMap ;
	
	static {
		rankMap = new SparseArray<Integer>();
		rankMap.append(3, 1);
		rankMap.append(2, 3);
		rankMap.append(1, 5);
	}
	
	
	public static int getSlots(int rank){
		return rankMap.get(rank, 0);
	}
	
	
	
}
