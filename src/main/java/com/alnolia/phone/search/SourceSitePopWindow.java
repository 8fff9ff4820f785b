/*
 * Wraps a PopupWindow that drops down under an anchor view and lists source sites from a
 * SourceSitePopWindowAdapter. Callers set the anchor, adapter and click callback before calling
 * show. A tap on a row closes the popup and reports the row index along with the parentPos given
 * with the callback, so one popup can serve many rows of another list.
 */
package com.alnolia.phone.search;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.quavelio.kankan.R;

public class SourceSitePopWindow {
        
        private PopupWindow mPopupWindow;
        
        private ListView mListView;
        
        private View mRootView;
        
        private SourceSitePopWindowAdapter mSourceSiteAdpater;
        
        private PopWindowItemClick mPopItemClick;
        
        /**
         * Stored with the callback and passed back unchanged on every click.
         */
        private int mParentPosition;
        
        public SourceSitePopWindow(Context context) {
                View view = LayoutInflater.from(context).inflate(R.layout.source_site, null);
                mListView = (ListView)view.findViewById(R.id.source_site_list);
                mListView.setOnItemClickListener(new SourceSiteClickListener());
                // 85dp converted to pixels for the screen density, e.g. 170 px at density 2.0.
                int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, context
                                .getResources().getDisplayMetrics());
                mPopupWindow = new PopupWindow(context);
                mPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_popup));
                mPopupWindow.setWidth(width);
                mPopupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                // Focusable and outside-touchable with a background set, so a touch outside the
                // popup dismisses it.
                mPopupWindow.setFocusable(true);
                mPopupWindow.setOutsideTouchable(true);
                mPopupWindow.setContentView(view);
        }
        
        public void setAnchorView(View v) {
                mRootView = v;
        }
        
        public void show() {
                if (mPopupWindow != null) {
                        // Drops down under whatever view setAnchorView last stored.
                        mPopupWindow.showAsDropDown(mRootView);
                }
        }
        
        public void dismiss() {
                if (mPopupWindow != null && mPopupWindow.isShowing())
                        mPopupWindow.dismiss();
        }
        
        public void setAdatper(SourceSitePopWindowAdapter adatper) {
                mSourceSiteAdpater = adatper;
                mListView.setAdapter(mSourceSiteAdpater);
                mSourceSiteAdpater.notifyDataSetChanged();
        }
        
        public void setPopItemClick(PopWindowItemClick itemClick, int parentPos) {
                mPopItemClick = itemClick;
                mParentPosition = parentPos;
        }
        
        class SourceSiteClickListener implements AdapterView.OnItemClickListener {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mPopItemClick != null) {
                                // Closes the popup before calling back; no click is reported when
                                // there is no callback or no adapter.
                                dismiss();
                                
                                if (mSourceSiteAdpater != null) {
                                        mPopItemClick.onItemClick(mParentPosition, position);
                                }
                        }
                }
                
        }
        
        public interface PopWindowItemClick {
                
                void onItemClick(int parentPos, int position);
        }
}
