/*
 * Shows one tab of prize information taken from the fragment arguments. The tab number chooses
 * whether to list the awards, the draw steps or the masked winner phone numbers. onCreateView
 * inflates the layout and finds the four text views, and onActivityCreated then calls loadContent.
 * loadContent fills a PriceTabData and binds each of its strings through bindText.
 */
package com.alnolia.phone.lucky.price;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.phone.data.lucky.price.PriceInfoData;
import com.quavelio.kankan.R;

public class PriceTabContentFragment  extends Fragment {

	/** text title */
	private TextView titleView;
	/** text content */
	private TextView contentView;
	
	/** info title */
	private TextView infoTitleView;
	/** info content */
	private TextView infoContentView;
	
	private View rootView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to the container, because the fragment manager adds the
		// returned view itself.
		rootView = inflater.inflate(R.layout.price_content_text, container, false);
		initViews(rootView);
		return rootView;
	}
	
	private void initViews(View v){
		titleView = (TextView) v.findViewById(R.id.price_title_text);
		titleView.getPaint().setFakeBoldText(true);
		contentView = (TextView) v.findViewById(R.id.price_content_text);
		
		infoTitleView = (TextView) v.findViewById(R.id.price_info_title_text);
		infoTitleView.getPaint().setFakeBoldText(true);
		infoContentView = (TextView) v.findViewById(R.id.price_info_content_text);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		loadContent();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Empty or null text hides the view instead of leaving a blank line, and titles get a trailing
	 * ": ". Nothing here sets a hidden view back to visible.
	 */
	private void bindText(TextView tv, String val, boolean colon){
		if(TextUtils.isEmpty(val)){
			tv.setVisibility(View.GONE);
		} else {
			StringBuilder str = new StringBuilder();
			str.append(val).append(colon ? ": " : "");
			tv.setText(str.toString());
		}
	}
	
	
	/**
	 * call this to load the content data by tabs. 
	 */
	public void loadContent(){
		Bundle extras = getArguments();
		if(extras != null){
			// A missing key yields 0, so the awards tab is built. An unknown value leaves every
			// field null except an empty contentText, which hides all four views.
			int tabFlag = extras.getInt("price_tab");
			PriceInfoData data = (PriceInfoData) extras.getSerializable("price_data");
			if(data != null){
				PriceTabData result = new PriceTabData();
				StringBuilder builder = new StringBuilder();
				switch (tabFlag) {
				case 0:
					// Each award becomes one line; for example, rank 1, award X and num 2 give
					// "1.X, 2名".
					for(PriceInfoData.PriceAward award : data.award){
						builder.append(award.rank).append(".").append(award.award).append(", ").append(award.num).append("名").append("\n");
					}
					result.setTitleText("本期奖品");
					result.setInfoTitleText("抽奖说明");
					result.setInfoContentText(data.info);
					break;
				case 1:
					for(PriceInfoData.PriceProcess p : data.process){
						builder.append(p.info).append("\n");
					}
					result.setTitleText("抽奖步骤");
					break;
				case 2:
					// A winner with rank 0 throws away any lines already collected and ends the
					// loop. Other entries are listed only when they have a phone number and a
					// positive rank.
					for(PriceInfoData.PriceWinners winner : data.winners){
						// rank为0表示'暂无中奖用户'
						if(winner.rank == 0){
							builder = new StringBuilder();
							builder.append("暂无中奖用户");
							break;
						}
						
						if (!TextUtils.isEmpty(winner.phonenum) && winner.rank > 0) {
							builder.append(maskPhone(winner.phonenum)).append("\n");
						}
					}
					result.setTitleText("中奖手机号");
					break;
				}
				
				// trim drops the newline that follows the last line.
				result.setContentText(builder.toString().trim());
				bindText(titleView, result.titleText, true);
				bindText(contentView, result.contentText, false);
				
				// Tabs 1 and 2 never set the info fields, so both info views are hidden on those
				// tabs.
				bindText(infoTitleView, result.infoTitleText, true);
				bindText(infoContentView, result.infoContentText, false);
			}
		}
	}
	
	/**
     * 手机号码隐藏中间四位
     * 
     * @param phone
     */
    private String maskPhone(String phone) {
        // Keeps the first three characters and everything from index 7 on, and puts asterisks in
        // place of indices 3 to 6. For example, "12345678901" becomes "123****8901". A string
        // shorter than 7 characters throws StringIndexOutOfBoundsException.
        return phone.substring(0, 3) + "****" + phone.substring(7, phone.length());
    }
	
	
}
