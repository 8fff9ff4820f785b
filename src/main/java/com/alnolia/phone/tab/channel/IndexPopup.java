/*
 * Shows a full-width overlay inflated from index_pop_view that closes when its button is tapped.
 * The first showAt sets the popup height to the screen height, using a null location as the
 * first-call flag. location stays a zeroed array, so every showAt places the popup at offset 0,0
 * with no gravity, and the anchor only supplies the window it attaches to.
 */
package com.alnolia.phone.tab.channel;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.alnolia.device.DeviceInfo;
import com.quavelio.kankan.R;

public class IndexPopup implements View.OnClickListener{
	private Context context;
	private PopupWindow popupWindow;
	private View contentView;
	private int[] location = null;
	
	public IndexPopup(Context context) {
		this.context = context;
		initPopup();
	}
	
	public void initPopup() {
		contentView = View.inflate(context, R.layout.index_pop_view, null);
		contentView.findViewById(R.id.index_pop_view_btn).setOnClickListener(this);
		
		popupWindow = new PopupWindow(contentView
								, android.view.ViewGroup.LayoutParams.MATCH_PARENT
								, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
		popupWindow.setFocusable(true);
		popupWindow.update();
	}
	
	public void showAt(View anchor) {
		if(location == null){
			location = new int[2];
			int screenHeight = DeviceInfo.getScreenHeight();
			popupWindow.setHeight(screenHeight);
			popupWindow.update();
		}
		
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1]);
	}

	@Override
	public void onClick(View v) {
		popupWindow.dismiss();
		
	}
}
