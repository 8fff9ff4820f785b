/*
 * Response envelope whose Data carries a submitted order's id, the payment-request fields and
 * membership status fields. BizNoCode binds each product kind to its fixed business code string,
 * read through its code field.
 */
package com.alnolia.phone.data.pay;

import com.alnolia.phone.data.JsonpResponse;

/**
 * 提交订单.
 * @ClassName: OrderInfo
 *
 */
public class OrderInfo extends JsonpResponse<OrderInfo.Data>{
	
	public static class Data{
		public String orderId;
	    public String partnerId; // 商家向财付通申请的商家ID.
	    public String prepayId; // 预支付订单
	    public String nonceStr; // 随机串，防重发
	    public String timeStamp; // 时间戳，防重发
	    public String packageValue; // 商家根据财付通文档填写的数据和签名
	    public String sign; // 签名
	    public String appId; // 公众账号ID.
	    public int    firstTime;
	    /**
	     * Starts at -1, so an unset value can be told apart from 0 or 1.
	     */
	    public int    paid = -1;  //年是否开通
	    public String orderType;  //订单类型
	    public String msg;
	    
	    public int isYear; 		//是否是年会员
	    public String expireDate; //会员到期时间
	    public String startDate; //会员开始时间
	    public String ext;
		
	}
	
	/**
	 * Each constant passes its code to the private constructor, so VIP_SERVER.code gives the
	 * string declared beside it.
	 */
	public static enum BizNoCode{
		// 电影产品
		MOVIE_PRODUCT("000001043"),
		// 影视会员
		VIP_SERVER("000001032"),
		// 影视月度会员
		PHONE_MONTH_VIP("000001050"),
		// 微卡会员
        WAP_CARD("000001033");
		
		public String code;
		private BizNoCode(String code) {
			this.code = code;
		}
		
	}
	
	
}
