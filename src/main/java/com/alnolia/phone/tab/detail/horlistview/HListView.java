/*
 * Horizontal list that creates a view for every adapter item at once and lays them out in one
 * LinearLayout inside the scroll view, with no recycling while scrolling. The container's children
 * and the itemTypes list stay parallel, index by index, so fillItems can hand a child back to the
 * adapter as convertView only when its view type matches. fillItems runs on setAdapter and,
 * through the registered observer, on every data change. Clicks on children are mapped back to
 * adapter positions by their index in the container.
 */
package com.alnolia.phone.tab.detail.horlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向列表：把适配器的全部条目横向排在一行里，可左右滑动。
 * 数据变化时把原有条目作为convertView交回适配器重新绑定。
 */
public class HListView extends AdapterView<ListAdapter> {

    private LinearLayout itemContainer;
    private ListAdapter adapter;
    /**
     * View type of each child in itemContainer, kept in the same order and at the same size as the
     * children.
     */
    private List<Integer> itemTypes = new ArrayList<Integer>();
    private int dividerWidth;

    /**
     * Both a change and an invalidation rebuild in place through fillItems, reusing children whose
     * types still match.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillItems();
        }

        @Override
        public void onInvalidated() {
            fillItems();
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Children sit in adapter order, so the child index is the adapter position.
            int position = itemContainer.indexOfChild(v);
            if (position >= 0 && adapter != null) {
                performItemClick(v, position, adapter.getItemId(position));
            }
        }
    };

    public HListView(Context context) {
        super(context);
        init(context);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setHorizontalScrollBarEnabled(false);
        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The container wraps its width so it can grow wider than the scroll view, which is what
        // lets the row scroll.
        addView(itemContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering stops the old adapter from refilling this view. Clearing the children and
        // types keeps the new adapter from being given views made by the old one.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        itemContainer.removeAllViews();
        itemTypes.clear();
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        fillItems();
        scrollTo(0, 0);
    }

    /**
     * 滚动到指定位置的条目
     */
    @Override
    public void setSelection(final int position) {
        // Posted so it runs after layout, when the children's left positions are known. Positions
        // outside the current children are ignored.
        post(new Runnable() {
            @Override
            public void run() {
                if (position >= 0 && position < itemContainer.getChildCount()) {
                    scrollTo(itemContainer.getChildAt(position).getLeft(), 0);
                }
            }
        });
    }

    /**
     * 条目之间的间距（像素）
     */
    public void setDividerWidth(int width) {
        dividerWidth = width;
        // Starts at 1 because the first child never gets a left margin.
        for (int i = 1; i < itemContainer.getChildCount(); i++) {
            applyDivider(itemContainer.getChildAt(i));
        }
        itemContainer.requestLayout();
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        super.setOnItemClickListener(listener);
        // Children added while no listener was set have no click listener, so they are wired here;
        // fillItems wires the ones added later.
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            itemContainer.getChildAt(i).setOnClickListener(itemClickListener);
        }
    }

    private void fillItems() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            View oldView = null;
            // A child is reused only when one exists at this index with the same type. Otherwise
            // the adapter gets null and must create a new view.
            if (i < itemContainer.getChildCount() && itemTypes.get(i) == type) {
                oldView = itemContainer.getChildAt(i);
            }
            View view = adapter.getView(i, oldView, itemContainer);
            // If the adapter returned a different view, the old child at this index is replaced
            // and its type entry with it, which keeps the two lists aligned.
            if (view != oldView) {
                if (i < itemContainer.getChildCount()) {
                    itemContainer.removeViewAt(i);
                    itemTypes.remove(i);
                }
                itemContainer.addView(view, i);
                itemTypes.add(i, type);
            }
            if (i > 0) {
                applyDivider(view);
            }
            if (getOnItemClickListener() != null) {
                view.setOnClickListener(itemClickListener);
            }
        }
        // Trims the children beyond the new count: going from 5 children to 3 items removes index
        // 3 twice.
        while (itemContainer.getChildCount() > count) {
            itemContainer.removeViewAt(count);
            itemTypes.remove(count);
        }
    }

    private void applyDivider(View view) {
        // The cast holds because the view has already been added to the LinearLayout, which gives
        // its children LinearLayout params.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin = dividerWidth;
        view.setLayoutParams(params);
    }
}
