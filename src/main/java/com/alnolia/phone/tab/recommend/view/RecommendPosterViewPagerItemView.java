/*
 * A carousel page bound to either an InfoTopBlock or an Advertisement. setData chooses the image
 * URL and subtitle for the item type and sizes the image. onClick sends a block with a non-"play"
 * action to JumpRouter. Otherwise the block's type decides between the detail screen and a browser
 * link. Ads go to AdvertisementManager. A click event numbered by the item's index is then logged.
 */
package com.alnolia.phone.tab.recommend.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.advertisement.util.AdvertisementManager;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.settings.JumpRouter;
import com.alnolia.phone.tab.recommend.info.InfoTopBlock;
import com.umeng.analytics.MobclickAgent;

import org.apache.commons.lang3.StringUtils;

public class RecommendPosterViewPagerItemView extends RecommendPosterItemView
        implements View.OnClickListener {
    public RecommendPosterViewPagerItemView(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The base constructor calls this, so every instance receives its own taps without any
        // extra wiring.
        this.setOnClickListener(this);
    }

    /**
     * Any other item type leaves the title text untouched and loads the initial URL.
     */
    public void setData(Object item) {
        data = item;

        String imgUrl = "";
        if (data instanceof InfoTopBlock) {
            imgUrl = ((InfoTopBlock) data).poster;
            if (!TextUtils.isEmpty(((InfoTopBlock) data).subtitle)) {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(((InfoTopBlock) data).subtitle);
            } else {
                titleText.setVisibility(View.GONE);
            }
        } else if (data instanceof Advertisement) {
            imgUrl = ((Advertisement) data).getAdItemFileUrl(0);
            // Ads keep the title's space with INVISIBLE, while a block without a subtitle
            // collapses it with GONE.
            titleText.setVisibility(View.INVISIBLE);
        }

        // An OutOfMemoryError is swallowed, so the poster keeps its previous image while the size
        // is still applied.
        try {
            ImageLoaderHelper.getImageLoader().displayImage(imgUrl, imageView,
                    imageOptions);
        } catch (OutOfMemoryError e) {
           
        }

        setImageSize(itemWidth, itemHeight, imageView);
    }

    @Override
    public void onClick(View v) {
        int index = 0;
        if (data != null && data instanceof InfoTopBlock) {
            InfoTopBlock info = (InfoTopBlock) data;
            // The action check runs before any type handling, so a routed block never reaches the
            // detail screen or the click log.
            if (!TextUtils.isEmpty(info.action)
                    && !info.action.equals("play")
                    && this.getContext() != null) {
                JumpRouter.navigate(info.action, info.target, this.getContext());
                return;
            }
            index = info.index;
            String id = "";
            Intent intent = null;
            // 1: movie, 2: video, 3: topic, 4: ad link
            switch (info.getVideoType()) {
            case 1:
                id = info.movieid;
                break;
            case 2:
                id = info.videoid;
                break;
            case 3:
                id = info.topicid;
                break;
            case 4:
                Uri uri = Uri.parse(info.ad_url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                this.getContext().startActivity(intent);
                return;
            default:
                return;
            }
            // A blank id, such as "  ", ends the tap. Topic ids (type 3) still open DetailActivity
            // like movies and videos.
            if (StringUtils.isBlank(id)) {
                return;
            }
            intent = new Intent(this.getContext(), DetailActivity.class);
            int movideId = 0;
            // An id that does not parse leaves movideId at 0.
            try {
                movideId = Integer.parseInt(id);
            } catch (NumberFormatException e) {
            }

            intent.putExtra("id", movideId);
            intent.putExtra("title", info.title);
            intent.putExtra("type", info.type);
            intent.putExtra("productId", info.productId);
            intent.putExtra("referer", "100");
            intent.putExtra("other_referer", "1");
            intent.putExtra(UMengEventUtil.playFromKey,
                    UMengEventUtil.PlayFrom.HOME);
            
            // 设置板块名
            intent.putExtra(UMengEventUtil.plateNameKey, "轮播");
            this.getContext().startActivity(intent);
        }else if(data instanceof Advertisement){
            Advertisement adTopItem = (Advertisement) data;
            index = adTopItem.index;
            AdvertisementManager.getInstance().handleAdClick(getContext(), adTopItem, 0);
        }
        
        // Sent for blocks that reach the detail screen, for ads, and for data of neither type with
        // index 0. An item with index 2 logs "Lunbo_Click2".
        MobclickAgent.onEvent(getContext(), "Lunbo_Click" + index);
    }
}
