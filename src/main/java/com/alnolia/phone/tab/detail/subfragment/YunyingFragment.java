/*
 * Shows one promotional item, an image and a title, and hands taps to JumpRouter with the item's
 * action and target. setInfo must be called before the view is created, since onCreateView reads
 * info only once.
 */
package com.alnolia.phone.tab.detail.subfragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.phone.data.YunyingResponseInfo;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.settings.JumpRouter;
import com.quavelio.kankan.R;

/**
 * 详情页运营位：一张图和标题，点击按运营配置跳转
 */
public class YunyingFragment extends Fragment {

    private YunyingResponseInfo info;

    public void setInfo(YunyingResponseInfo info) {
        this.info = info;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_yunying, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.detail_yunying_image);
        TextView titleView = (TextView) view.findViewById(R.id.detail_yunying_title);
        // Without info, the layout is returned empty and has no click handler.
        if (info != null) {
            titleView.setText(info.title);
            // An OutOfMemoryError while starting the image load is logged and swallowed, so the
            // title and the click still work without the image.
            try {
                ImageLoaderHelper.getImageLoader().displayImage(info.img, imageView);
            } catch (OutOfMemoryError e) {
                Log.e("ImgLoader", "error = " + e.getMessage());
            }
            // The whole root view is clickable, not only the image.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JumpRouter.navigate(info.action, info.target, getActivity());
                }
            });
        }
        return view;
    }
}
