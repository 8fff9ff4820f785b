/*
 * Holds one membership package: months, original and discounted price, description,
 * default-selection flag, ticket limit, slogan and payment source.
 */
package com.alnolia.phone.data.pay;

import java.io.Serializable;

/**
 * 会员套餐信息.
 * @ClassName: VipPrice
 */
public class VipPrice implements Serializable{
    
	private static final long serialVersionUID = 1L;
	// 会员月数
    public int months;
    // 原始价格
    public int originalPrice;
    // 优惠后的价格
    public int price;
    // 权益描述
    public String description; 
    // 默认选中
    public int selected; 
    
    public long ticketLimit;
    
    /**
     * Starts at -1, which marks it as unset until a value is assigned.
     */
    public int payFromType = -1;
    
    public String slogan;
}
