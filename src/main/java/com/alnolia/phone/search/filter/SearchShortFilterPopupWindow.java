/*
 * Builds a full-width popup of filter sections from a category, where each section is a grid of
 * buttons with one selection per filter. The popup works on its own deep copy of the category, so
 * button clicks change only that copy until confirm hands it to the listener. setCategory creates
 * the copy and adds a section for the sort options and each filter. Clicks update mSelectedBtns
 * and the filter's selected value together. Confirm reports the category only when some filter
 * holds a non-default choice; otherwise it dismisses.
 */
package com.alnolia.phone.search.filter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import com.alnolia.common.ToastUtil;
import com.alnolia.device.DeviceInfo;
import com.alnolia.phone.search.filter.data.SearchShortCategory;
import com.alnolia.phone.search.filter.data.SearchShortFilter;
import com.alnolia.phone.search.filter.data.SearchShortFilter.NamedValue;
import com.quavelio.kankan.R;

import java.util.HashMap;
import java.util.Map;

public class SearchShortFilterPopupWindow implements OnClickListener {

    /**
     * Buttons per row for the filter named "length"; any other limit inflates the five-button row
     * layout.
     */
    public static final int       MAX_LINE_FILTER_BUTTON_LIMIT  = 3;

    public static final int       MAX_LINE_FILTER_BUTTON_NORMAL = 5;

    private PopupWindow           mPopup;
    private View                  mPopView;

    private OnOkClickListener     mOnOkClickListener;

    private SearchShortCategory   mCategory;
    private Context               mContext;
    /**
     * Highlighted button per filter, filled from defaults while building and replaced on each
     * click; it is never cleared, so it covers every section built so far.
     */
    private Map<SearchShortFilter, Button> mSelectedBtns;

    private int[]                 mLocation                     = null;

    public SearchShortFilterPopupWindow(Context context) {
        this.mContext = context;
        mSelectedBtns = new HashMap<SearchShortFilter, Button>();
        initPopupWindow();
    }

    public void setOnOkClickListener(OnOkClickListener onOkClickListener) {
        this.mOnOkClickListener = onOkClickListener;
    }

    public void initPopupWindow() {
        mPopView = View.inflate(mContext, R.layout.popupwindow_cannel_filter, null);
        mPopView.findViewById(R.id.confirm_view).setOnClickListener(this);

        mPopup = new PopupWindow(mPopView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mPopup.setBackgroundDrawable(mContext.getResources().getDrawable(android.R.color.transparent));
        mPopup.setFocusable(true);
        mPopup.update();
    }

    /**
     * The screen position and popup height are measured only on the first call; later calls reuse
     * them. An anchor at y = 300 on an 1800-pixel screen gives a 1500-pixel-tall popup reaching
     * the bottom edge.
     */
    public void show(View anchor) {
        if(mLocation == null) {
            mLocation = new int[2];
            anchor.getLocationOnScreen(mLocation);
            int screenH = DeviceInfo.getScreenHeight();
            mPopup.setHeight(screenH - mLocation[1]);
            mPopup.update();
        }
        mPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, mLocation[0], mLocation[1]);
    }

    public void show(View anchor, int xoffset, int yoffset) {
        mPopup.showAsDropDown(anchor, xoffset, yoffset);
    }

    public boolean isShowing() {
        return mPopup.isShowing();
    }

    public void dismiss() {
        mPopup.dismiss();
    }

    /**
     * Counts the filters in mSelectedBtns whose current selection is not a default. Filters with
     * neither a default value nor a click are not in the map, so they never count.
     */
    private boolean isClickedToSelected() {
        int clickedSize = 0;
        for (SearchShortFilter btn : mSelectedBtns.keySet()) {
            if(!btn.getSelectedValue().defaults) {
                clickedSize++;
            }
        }
        if (clickedSize > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.confirm_view:
            if (isClickedToSelected()) {
                // The listener gets the popup's own copy with the user's choices; it must be set
                // beforehand or this call fails on null.
                mOnOkClickListener.onClick(this, mCategory);
            }
            else {
                ToastUtil.showText(mContext, "");
                if (mPopup != null && mPopup.isShowing()) {
                    mPopup.dismiss();
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Adds blank space below the last section so the final row is not flush with the bottom edge.
     */
    public void addEmptyFooter() {
        LinearLayout parent = (LinearLayout) mPopView.findViewById(R.id.filter_content);

        View emptyView = new View(mContext);
        int height = (int) mContext.getResources().getDimension(R.dimen.myCenterBottomDeleteBgHeight);
        emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));

        parent.addView(emptyView);
    }

    /**
     * Adds one titled section whose buttons are laid out limit per row, with separators between
     * rows; limit must not exceed 5, the button count of the larger row layout.
     */
    private void addTextGalleryView(final SearchShortFilter category, int limit) {

        if (category == null || category.values == null || category.values.length == 0) {
            return;
        }
        if (TextUtils.isEmpty(category.label)) {
            return;
        }
        LinearLayout parent = (LinearLayout) mPopView.findViewById(R.id.filter_content);

        View view = View.inflate(mContext, R.layout.popupwindow_cannel_filter_item, null);
        // A single-value filter is still built and its default still recorded; only the section is
        // hidden.
        if (category.values.length == 1) {
            view.setVisibility(View.GONE);
        }

        TextView titleTv = (TextView) view.findViewById(R.id.filter_subtitle);
        TableLayout tableLayout = (TableLayout) view.findViewById(R.id.filter_items_wrapper);

        titleTv.setText(category.label);
        titleTv.setTextColor(mContext.getResources().getColor(R.color.text_normal));

        int valuesLength = category.values.length;
        // One listener per section: it restores the normal colour on the previous button for this
        // filter, highlights the clicked one and stores its NamedValue as the selection.
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                Button btn = mSelectedBtns.get(category);
                if (btn != null) {
                    btn.setTextColor(mContext.getResources().getColor(R.color.text_normal));
                }
                btn = (Button) v;
                btn.setTextColor(mContext.getResources().getColor(R.color.text_highlight));
                mSelectedBtns.put(category, btn);

                NamedValue namedValue = (NamedValue) btn.getTag();
                category.setSelectedValue(namedValue);
            }
        };

        int buttonColumnLen = limit;
        // Ceiling division: 7 values at 5 per row gives 7 % 5 = 2, so 7 / 5 + 1 = 2 rows.
        int rowCount = (valuesLength % buttonColumnLen == 0) ? valuesLength / buttonColumnLen : valuesLength
                / buttonColumnLen + 1;

        addRowSeparator(tableLayout);
        for (int row = 0; row < rowCount; row++) {

            LinearLayout tr = null;

            Button[] btns = null;
            if (limit != MAX_LINE_FILTER_BUTTON_LIMIT) {
                tr = (LinearLayout) View.inflate(mContext, R.layout.channel_filter_button_layout, null);
                btns = new Button[] { (Button) tr.findViewById(R.id.button1), (Button) tr.findViewById(R.id.button2),
                        (Button) tr.findViewById(R.id.button3), (Button) tr.findViewById(R.id.button4), (Button) tr.findViewById(R.id.button5) };
            }
            else {
                tr = (LinearLayout) View.inflate(mContext, R.layout.channel_filter_button_layout_limit, null);
                btns = new Button[] { (Button) tr.findViewById(R.id.button1), (Button) tr.findViewById(R.id.button2),
                        (Button) tr.findViewById(R.id.button3) };
            }

            // Fills the row's slots from values[row*limit] onward; with 7 values and 5 per row,
            // row 1 shows values 5 and 6 and hides slots 7 to 9.
            for (int button = row * buttonColumnLen; button < row * buttonColumnLen + buttonColumnLen; button++) {
                Button tv = btns[button - row * buttonColumnLen];
                // category.values.length计算
                if (button < valuesLength) {
                    tv.setTag(category.values[button]);
                    tv.setText(category.values[button].label);
                    tv.setOnClickListener(listener);
                    // Default values start highlighted and selected; if several are marked
                    // default, the last one wins in the map and the filter.
                    if (category.values[button].defaults) {
                        tv.setTextColor(mContext.getResources().getColor(R.color.text_highlight));
                        mSelectedBtns.put(category, tv);

                        category.setSelectedValue(category.values[button]);
                    }
                }
                else {
                    // Empty slots are made invisible rather than removed, keeping every column the
                    // same width.
                    tv.setVisibility(View.INVISIBLE);
                }

            }

            tableLayout.addView(tr);
            addRowSeparator(tableLayout);
        }

        parent.addView(view);
    }

    /**
     * Builds a new filter with new strings and NamedValue objects, so selections made here do not
     * reach the caller's filter. name, label, values and each value's value and label must be
     * non-null, since new String(null) throws.
     */
    private SearchShortFilter cloneFilter(SearchShortFilter src) {
        SearchShortFilter res = new SearchShortFilter();

        res.name = new String(src.name);
        res.label = new String(src.label);

        res.values = new NamedValue[src.values.length];
        res.canSelected = src.canSelected;
        for (int i = 0; i < res.values.length; ++i) {
            res.values[i] = new NamedValue();
            res.values[i].value = new String(src.values[i].value);
            res.values[i].label = new String(src.values[i].label);
            res.values[i].defaults = src.values[i].defaults;
        }

        return res;
    }

    /**
     * Returns null for null input; otherwise copies orders and each filter entry, and each entry
     * must be non-null for cloneFilter.
     */
    private SearchShortCategory cloneCategory(SearchShortCategory src) {
        SearchShortCategory res = new SearchShortCategory();
        if (src == null) {
            res = null;
        }
        else {
            if (src.orders != null) {
                res.orders = cloneFilter(src.orders);
            }

            if (src != null && src.filter != null) {
                int n = src.filter.length;
                res.filter = new SearchShortFilter[n];

                for (int i = 0; i < n; i++) {
                    res.filter[i] = cloneFilter(src.filter[i]);
                }
            }
        }
        return res;
    }

    /**
     * Sections are appended to the content layout and never removed, so each call adds more
     * sections below the existing ones.
     */
    public void setCategory(SearchShortCategory category) {
        mCategory = cloneCategory(category);

        if (mCategory != null && mCategory.orders != null) {
            SearchShortFilter cate = mCategory.orders;
            // Marking the copy selectable lets the result screen show its chosen value as a filter
            // item.
            cate.canSelected = true; // 设置为可以选择状态
            addTextGalleryView(cate, MAX_LINE_FILTER_BUTTON_NORMAL); // 排序
        }

        if (mCategory != null && mCategory.filter != null) {
            SearchShortFilter[] allCategorys = mCategory.filter;
            for (int i = 0; i < allCategorys.length; i++) {
                SearchShortFilter cate = allCategorys[i];
                if (cate != null && cate.values != null) {
                    cate.canSelected = true; // 设置为可以选择状态

                    // 每行按钮数
                    if(cate.name.equals("length")) {
                        addTextGalleryView(cate, MAX_LINE_FILTER_BUTTON_LIMIT);
                    } else {
                        addTextGalleryView(cate, MAX_LINE_FILTER_BUTTON_NORMAL);
                    }
                }
            }
            // The footer is added only when the filter array exists, even if it is empty.
            addEmptyFooter();
        }
    }

    public interface OnOkClickListener {
        public void onClick(SearchShortFilterPopupWindow window, SearchShortCategory category);
    }

    /**
     * Adds a thin grey line; a section with n rows gets n + 1 lines, one above the first row and
     * one after each row.
     */
    private void addRowSeparator(TableLayout tableLayout) {
        View mRowSeparator = new View(mContext);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) mContext.getResources().getDimension(R.dimen.channel_grid_list_vertical_spacing));
        mRowSeparator.setBackgroundColor(Color.rgb(217, 217, 217));

        tableLayout.addView(mRowSeparator, params);
    }

}
