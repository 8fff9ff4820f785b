/*
 * Holds a tip text and its color for the package screen.
 */
package com.alnolia.phone.data.pay;

public class VipPriceConfig {
	public String tipsText;
	public int    tipsTextColor;
}
