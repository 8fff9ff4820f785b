/*
 * Feeds a looping poster carousel: the pager sees Integer.MAX_VALUE pages, and each page position
 * is reduced modulo the real item count to pick a top block or an advertisement. setBlocks
 * rebuilds the item list and numbers each block so that indexes 5 and 9 stay free, and insertAds
 * then places up to two ads there. Page views removed in destroyItem are queued and reused by
 * instantiateItem.
 */
package com.alnolia.phone.tab.recommend.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.tab.recommend.info.InfoTopBlock;
import com.alnolia.phone.tab.recommend.view.CusomPagerAdapter;
import com.alnolia.phone.tab.recommend.view.RecommendPosterViewPagerItemView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;

public class RecommendPosterViewPagerAdapter extends CusomPagerAdapter {
  private Queue<RecommendPosterViewPagerItemView> recycledViews;

  protected List<Object> items;
  protected Context context;

  public RecommendPosterViewPagerAdapter(Context context) {
    this.context = context;
    recycledViews = new LinkedList<RecommendPosterViewPagerItemView>();
  }

  public void setBlocks(final InfoTopBlock[] blocks) {
    this.items = new ArrayList<Object>();

    // Blocks numbered 5 to 7 shift by one and those past 7 shift by two, so indexes run 0 to 4, 6
    // to 8, and 10 onward. Blocks with a blank poster are skipped but still use up their index. A
    // lone block is added as is, with no index or poster check.
    if (blocks.length > 1) {
      for (int i = 0; i < blocks.length; i++) {
        InfoTopBlock block = blocks[i];
        block.index = i;
        if (i > 7) {
          block.index = i + 2;
        } else if (i > 4) {
          block.index = i + 1;
        }
        if (StringUtils.isNotBlank(block.poster)) {
          items.add(block);
        }
      }
    } else {
      items.add(blocks[0]);
    }
  }

  /**
   * Must run after setBlocks. Each ad sits at list position 5 or 9, matching the indexes left free
   * by setBlocks. ads1 goes in first so ads2 lands at 9 counting it. An ad whose position lies
   * past the end of the list is left out.
   */
  public void insertAds(Advertisement ads1, Advertisement ads2) {
    if (null != this.items) {
      if (null != ads1 && items.size() >= 5) {
        ads1.index = 5;
        items.add(5, ads1);
      }
      if (null != ads2 && items.size() >= 9) {
        ads2.index = 9;
        items.add(9, ads2);
      }
    }
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    RecommendPosterViewPagerItemView view;
    // A reused view keeps its old content until setData below replaces it.
    if (!recycledViews.isEmpty()) {
      view = recycledViews.remove();
    } else {
      view = new RecommendPosterViewPagerItemView(context);
    }

    view.setData(getRealItem(position));
    container.addView(view);
    return view;
  }

  @Override
  public int getCount() {
    // 通过理论上大的数量 进行无限循环
    return Integer.MAX_VALUE;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    RecommendPosterViewPagerItemView view = (RecommendPosterViewPagerItemView) object;
    container.removeView(view);
    recycledViews.add(view);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public int getRealCount() {
    return items.size();
  }

  @Override
  public Object getRealItem(int position) {
    int count = getRealCount();
    if (count > 0) {
      // Maps the virtual page to a real item; for example, with 7 items, page 16 shows item 2.
      position = position % count;
    }
    return items.get(position);
  }
}
