/*
 * Carries the four strings that one tab displays. bindText in PriceTabContentFragment hides any
 * field left null, and toString keeps the default Object form.
 */
package com.alnolia.phone.lucky.price;

public class PriceTabData {
	
	public String titleText;
	
	public String contentText;
	
	
	public String infoTitleText;
	
	public String infoContentText;
	
	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}
	
	public void setContentText(String contentText) {
		this.contentText = contentText;
	}
	
	public void setInfoTitleText(String infoTitleText) {
		this.infoTitleText = infoTitleText;
	}
	
	public void setInfoContentText(String infoContentText) {
		this.infoContentText = infoContentText;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
}
