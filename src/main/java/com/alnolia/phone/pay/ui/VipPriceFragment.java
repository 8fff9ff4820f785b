/*
 * Shows the VIP price packages as a single-choice list and hands the tapped one back to the
 * calling activity. The caller may pass a "position" extra, which is preselected after loading. A
 * tap returns that package and its position under the same key, so it can be passed back in next
 * time. Prices come from the VipPriceLoader singleton. While a request runs a progress bar is
 * shown. When the request fails, the list is swapped for an error view whose refresh button
 * repeats the request.
 */
package com.alnolia.phone.pay.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.data.pay.VipPrice;
import com.alnolia.phone.data.pay.VipPriceList;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.tab.my.VipPriceLoader;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VipPriceFragment extends CustomActionBarFragment {

    private VipPriceListAdapter adapter;

    private boolean initialized = false;
    private ProgressBar loadingProgress;
    private CommonEmptyView errorView;

    /**
     * Marks the tapped row, then returns RESULT_OK with the package under "vipPrice" and the row
     * index under "position" before closing the activity. If nothing ends up selected, the
     * activity stays open.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            adapter.selectPosition(position);
            VipPrice price = adapter.getSelectedPrice();

            if (price != null) {
                Intent data = new Intent().putExtra("vipPrice", price).putExtra(
                        "position", position);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        }
    };
    /**
     * Row to mark after each load, read once from the launching intent; it defaults to 0, the
     * first package.
     */
    private int selectedPosition;
    private ListView priceListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_vip_price, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle("套餐详情", true);

    }

    private void initView() {
        // Runs from onActivityCreated, so getView() already returns the inflated root and all
        // lookups below succeed.
        priceListView = (ListView) getView().findViewById(R.id.vip_price_lv);
        adapter = new VipPriceListAdapter(getActivity());
        priceListView.setAdapter(adapter);
        priceListView.setOnItemClickListener(itemClickListener);

        selectedPosition = getActivity().getIntent().getIntExtra("position", 0);

        loadingProgress = (ProgressBar) getView().findViewById(R.id.vip_price_loading_progress);
        loadingProgress.setIndeterminateDrawable(getResources().getDrawable(
                R.anim.progress_drawable_animation));

        errorView = (CommonEmptyView) getView().findViewById(R.id.layout_network_error);

        errorView.setRefreshBtnOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadPrices();
            }
        });

        // The first request is made only after the adapter, progress bar and error view are wired,
        // because the callbacks use all three.
        loadPrices();
        initialized = true;
    }

    private void loadPrices() {
        NetworkStateManager networkStateManager = NetworkStateManager.getInstance();
        // With no network the method returns without a request, so neither the progress bar nor
        // the error view changes.
        if (!networkStateManager.isNetworkAvailable()) {
            return;
        }
        VipPriceLoader.getInstance().requestPrices(new VipPriceLoader.PriceCallback() {

            @Override
            public void onPriceLoadStart() {
                if (loadingProgress != null) {
                    loadingProgress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPriceLoaded(VipPriceList priceList) {
                if (loadingProgress != null) {
                    loadingProgress.setVisibility(View.GONE);
                }
                // The checks skip the update when the fragment has been detached while the request
                // ran, or when the response or its data is missing. A missing response shows the
                // error view instead.
                if (isAdded() && getActivity() != null
                        && priceList != null && priceList.data != null) {
                    priceListView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    VipPrice[] vipPrices = priceList.data.prices;
                    List<VipPrice> vipPriceList = new ArrayList<VipPrice>();
                    // 两次倒序相互抵消，列表保持返回的顺序
                    if (vipPrices != null) {
                        // Arrays.asList gives a fixed-size list backed by the array, so the
                        // reversal reorders the response array itself and the entries are the same
                        // objects.
                        vipPriceList = Arrays.asList(vipPrices);
                        Collections.reverse(vipPriceList);
                    }
                    Collections.reverse(vipPriceList);
                    for (int i = 0; i < vipPriceList.size(); i++) {
                        // Flags left over from earlier use are cleared so that only the position
                        // applied below is selected.
                        vipPriceList.get(i).selected = 0;
                    }

                    adapter.setPrices(vipPriceList);
                    adapter.notifyDataSetChanged();
                    // Reapplies the remembered position to the new list; an index past the end
                    // leaves every flag at 0.
                    adapter.selectPosition(selectedPosition);
                } else {
                    priceListView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }

            }
        });
    }

}
