/*
 * Response envelope whose Data holds a message, the package array and the display config.
 */
package com.alnolia.phone.data.pay;

import com.alnolia.phone.data.JsonpResponse;

/**
 * 会员套餐列表.
 * @ClassName: VipPriceList
 * 
 */
public class VipPriceList extends JsonpResponse<VipPriceList.Data>{
	
	public static class Data{
		public String msg;
		public VipPrice[] prices;
		public VipPriceConfig config;
	}
}
