/*
 * Turns home-tab recommendation data into list rows of up to three posters, then serves those rows
 * to a ListView with an optional header and footer. bindHotData and bindMovieList append
 * RecommendRow objects to one shared list. getCount, getItem, getItemViewType and getView map an
 * adapter position to an index in that list by first removing the header and footer slots. Each
 * row picks one of four view types, and createItemView builds the matching row view, sized from
 * dimensions computed once in the constructor; getView then fills its slots.
 */
package com.alnolia.phone.tab.recommend.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alnolia.phone.MainActivity;
import com.alnolia.phone.data.JumpTarget;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.MovieList;
import com.alnolia.phone.tab.channelpromotion.ChannelPromoteListItemView4Column;
import com.alnolia.phone.tab.channelpromotion.ChannelPromoteItem;
import com.alnolia.phone.tab.channelpromotion.PromoteConfig;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.alnolia.phone.tab.recommend.info.InfoBlockConfig;
import com.alnolia.phone.tab.recommend.info.InfoBlocks;
import com.alnolia.phone.tab.recommend.info.InfoHotData;
import com.alnolia.phone.tab.recommend.info.InfoMovie;
import com.alnolia.phone.tab.recommend.info.InfoMovieView;
import com.alnolia.phone.tab.recommend.view.RecommendListItemView;
import com.alnolia.phone.tab.recommend.view.RecommendListItemView1Column;
import com.alnolia.phone.tab.recommend.view.RecommendListItemView2Column;
import com.alnolia.phone.tab.recommend.view.RecommendListItemView3Column;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecommendHotListAdapter extends BaseAdapter {
  private Context context;
  private MainActivity.HomeTabCallback listener;
  private ArrayList<RecommendRow> rows;
  private boolean showTitles;
  /**
   * Poster sizes per column count, each pair taken from ImageSizer in the constructor and handed
   * to the row views in createItemView; the four-column pair sizes promotion rows.
   */
  private int width4;
  private int height4;
  private int width3;
  private int height3;
  private int width2;
  private int height2;
  private int width1;
  private int height1;
  /**
   * Used as maxColumns - 1 in bindMovieList, so library rows hold three posters, not four.
   */
  public final int maxColumns = 4;
  /**
   * Cleared by the first row bindMovieList creates and never set again, so across all calls only
   * one library row is marked first in its section.
   */
  private boolean firstSection = true;
  /**
   * With both headerView and footerView set, they take adapter positions 0 and 1 and rows start at
   * 2; with only a footer, it sits after the last row.
   */
  private View headerView;
  private View footerView;

  public RecommendHotListAdapter(Context context, MainActivity.HomeTabCallback listener) {
    this.context = context;
    this.listener = listener;
    this.rows = new ArrayList<RecommendRow>();

    // computeColumnSize returns the width at index 0 and the height at index 1 for the given width
    // and height dimension resources and column count.
    ImageSizer computer = new ImageSizer(context);
    final int[] size4 =
        computer.computeColumnSize(R.dimen.tab_hot_listview_child_grid_4_width,
            R.dimen.tab_hot_listview_child_grid_4_height, 4);
    width4 = size4[0];
    height4 = size4[1];
    final int[] size3 =
        computer.computeColumnSize(R.dimen.tab_hot_listview_child_grid_3_width,
            R.dimen.tab_hot_listview_child_grid_3_height, 3);
    width3 = size3[0];
    height3 = size3[1];
    final int[] size2 =
        computer.computeColumnSize(R.dimen.tab_hot_listview_child_grid_2_width,
            R.dimen.tab_hot_listview_child_grid_2_height, 2);
    width2 = size2[0];
    height2 = size2[1];
    final int[] size1 =
        computer.computeColumnSize(R.dimen.tab_hot_listview_child_grid_1_width,
            R.dimen.tab_hot_listview_child_grid_1_height, 1);
    width1 = size1[0];
    height1 = size1[1];
  }

  public void setShowTitles(boolean showTitles) {
    this.showTitles = showTitles;
  }

  /**
   * One list row: movies for poster rows, promotions for a promotion row. A poster row is created
   * only when its first movie is added, so movies is never empty there, while a promotion row
   * leaves movies null.
   */
  class RecommendRow {
    ArrayList<InfoMovieView> movies;
    boolean isHorizontal;
    boolean isFirstInSection;
    boolean isTopic;
    ArrayList<ChannelPromoteItem> promotions;
    boolean isPromotion;
  }

  /**
   * Rows follow block_config order, not blocks order. Each config picks the first block with an
   * equal block_id, and a config with no match adds no rows. App-recommend configs add one
   * promotion row instead, while Extension_1's switch is on. Rows are appended, never cleared.
   */
  public void bindHotData(InfoHotData data) {
    InfoBlocks[] blocks = data.blocks;
    for (InfoBlockConfig blkConf : data.block_config) {
      if (!blkConf.is_app_recommend) {
        for (InfoBlocks block : blocks) {
          if (blkConf.block_id.equals(block.block_id)) {
            // Local to each block, so only the first row of each block gets isFirstInSection.
            boolean isFirstInSection = false;
            RecommendRow row = null;
            int indexInRow = 0;
            // Three posters per row by default, two for landscape blocks, and one for type 'Z'
            // blocks, which wins over landscape.
            int columnCount = 3;
            if (blkConf.is_heng_tu) {
              columnCount = 2;
            }
            if (block.type == 'Z') {// 专题
              columnCount = 1;
            }
            for (InfoMovie movie : block.data) {
              int maxCount = columnCount;
              // A top movie needs index 0 to fit, so it always opens a fresh row.
              if (movie.is_top) {
                maxCount = 1;
              }
              if (indexInRow >= maxCount) {
                indexInRow = 0;
              }
              if (indexInRow == 0) {
                row = new RecommendRow();
                row.movies = new ArrayList<InfoMovieView>();
                rows.add(row);
              }
              // Pushing the index to columnCount, and past it after the increment, forces the next
              // movie into a new row, so a top movie sits alone. Example with three columns and
              // movies A, top B, C: A opens row 1 at index 0; B finds index 1 >= 1, opens row 2
              // and sets index 3, then 4; C finds 4 >= 3 and opens row 3, giving [A], [B], [C].
              if (movie.is_top) {
                indexInRow = columnCount;
              }
              if (!isFirstInSection) {
                row.isFirstInSection = true;
                isFirstInSection = true;
              }
              if (blkConf.is_heng_tu) {
                row.isHorizontal = true;
              }
              // Overwritten for each movie, so the row's last movie decides whether
              // getItemViewType treats the whole row as a one-column topic row.
              row.isTopic = movie.is_topic;
              InfoMovieView view = new InfoMovieView(movie);
              view.is_heng_tu = blkConf.is_heng_tu;
              view.block_id = blkConf.block_id;
              view.block_title = blkConf.block_title;
              view.have_more = blkConf.have_more;
              view.more_link = blkConf.more_link;
              view.hot_words = blkConf.hot_words;
              // block_config_type comes from the config, while block_type comes from the block
              // itself.
              view.block_config_type = blkConf.block_type;
              view.block_type = block.type;
              view.is_topic = row.isTopic;
              row.movies.add(view);
              indexInRow++;
            }
            break;
          }
        }
      } else if (PromoteConfig.isExtension1SwitchOpen(context)) {
        // 添加自制的渠道推广内容
        RecommendRow row = new RecommendRow();
        row.promotions = PromoteConfig.getExtension1Items(context);
        row.isPromotion = true;
        rows.add(row);
      }
    }
  }

  public void bindMovieList(MovieList list, String title) {
    if (rows == null || list == null) {
      return;
    }

    List<Movie> items = Arrays.asList(list.items);
    int indexInRow = 0;
    RecommendRow row = null;
    for (int i = 0, size = list.items.length; i < size; i++) {
      // Resets at 3, so every row holds at most three items; for example, seven items give rows of
      // 3, 3 and 1.
      if (indexInRow >= maxColumns - 1) {
        indexInRow = 0;
      }
      if (indexInRow == 0) {
        row = new RecommendRow();
        row.movies = new ArrayList<InfoMovieView>();
        rows.add(row);
      }
      if (firstSection) {
        row.isFirstInSection = true;
        firstSection = false;
      }

      // Converts each Movie into the InfoMovie form that bindHotData rows use, with score and id
      // turned into strings.
      InfoMovie infoMovie = new InfoMovie();
      Movie movie = items.get(i);
      infoMovie.type = movie.type;
      infoMovie.rating = movie.score + "";
      infoMovie.bitrate = movie.bitrate;
      infoMovie.kankan_type = movie.label;
      infoMovie.subtitle = movie.attract;
      infoMovie.movieid = movie.id + "";
      infoMovie.title = movie.title;
      infoMovie.poster = movie.getPosterUrl();
      InfoMovieView view = new InfoMovieView(infoMovie);
      // One title value maps to a fixed block title; any other title gets a fixed suffix appended.
      if (title.equals("少儿")) {
        view.block_title = "亲子乐园";
      } else {
        view.block_title = title + "片库";
      }
      view.is_heng_tu = false;
      // Fixed values mark library items: block id "0", no more link, an empty jump target and
      // block type 'L'.
      view.block_id = "0";
      view.have_more = false;
      view.more_link = "";
      view.action = "";
      view.target = new JumpTarget();
      view.block_config_type = "";
      view.block_type = 'L';
      view.is_topic = false;
      row.movies.add(view);
      indexInRow++;
    }
  }

  @Override
  public int getCount() {
    // The header and the footer each add one position on top of the rows.
    int count = rows.size();
    if (headerView != null) {
      count++;
    }
    if (footerView != null) {
      count++;
    }
    return count;
  }

  @Override
  public Object getItem(int position) {
    // Header and footer positions have no row and return null. Other positions lose the offset for
    // the slots before them, so with both views set, position 2 is row 0.
    if (headerView != null) {
      if (footerView == null) {
        if (position == 0) {
          return null;
        } else {
          position--;
        }
      } else {
        if (position == 0 || position == 1) {
          return null;
        } else {
          position = position - 2;
        }
      }
    } else if (footerView != null && position == rows.size()) {
      return null;
    }
    return rows.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    // Takes an adapter position, not a row index, and removes the header and footer offset the
    // same way getItem does.
    if (headerView != null) {
      if (footerView == null) {
        if (position == 0) {
          return 0;
        } else {
          position--;
        }
      } else {
        if (position == 0) {
          return 0;
        } else if (position == 1) {
          return 0;
        } else {
          position = position - 2;
        }
      }
    } else if (footerView != null && position == rows.size()) {
      // The header and footer report type 0, the same type as promotion rows.
      return 0;
    }
    // isPromotion is tested first because promotion rows have no movies list. Type 3 covers topic
    // rows and rows led by a top movie.
    if (!rows.get(position).isPromotion
        && (rows.get(position).isTopic || rows.get(position).movies.get(0).is_top)) {
      return 3; // one column 置顶和专题
    }
    if (rows.get(position).isPromotion) {
      return 0; // 渠道四列推广
    }
    if (rows.get(position).isHorizontal) {
      return 2; // two columns
    }
    return 1; // three columns
  }

  @Override
  public int getViewTypeCount() {
    // ListView requires every type returned by getItemViewType, here 0 to 3, to be below this
    // count.
    return 4;
  }

  /**
   * Builds the row view for a view type and sizes its children; an unknown type returns null.
   */
  public RecommendListItemView createItemView(int type) {
    RecommendListItemView itemView = null;
    switch (type) {
      case 0:
        itemView = new ChannelPromoteListItemView4Column(context);
        // Promotion rows are sized through updatePromoteChildren with the four-column size instead
        // of updateChildren.
        itemView.updatePromoteChildren(width4, height4);
        break;
      case 1:
        itemView = new RecommendListItemView3Column(context, listener);
        itemView.updateChildren(width3, height3);
        break;
      case 2:
        itemView = new RecommendListItemView2Column(context, listener);
        itemView.updateChildren(width2, height2);
        break;
      case 3:
        itemView = new RecommendListItemView1Column(context, listener);
        itemView.updateChildren(width1, height1);
        break;
      default:
        break;
    }
    return itemView;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (headerView != null) {
      if (footerView == null) {
        if (position == 0) {
          return headerView;
        } else {
          position--;
        }
      } else {
        if (position == 0) {
          return headerView;
        } else if (position == 1) {
          return footerView;
        } else {
          position = position - 2;
        }
      }
    } else if (footerView != null && position == rows.size()) {
      return footerView;
    }
    // Header, footer and promotion rows share type 0, so the list may offer the header or footer
    // as convertView for a promotion row. Dropping it keeps them from being cast and refilled as a
    // row view.
    if (convertView != null && (headerView == convertView || footerView == convertView)) {
      convertView = null;
    }
    RecommendListItemView itemView = null;
    if (convertView == null) {
      int itemViewType = 0;
      // position is now a row index, so the header and footer offset is added back before asking
      // getItemViewType for the type.
      if (headerView == null) {
        itemViewType = getItemViewType(position);
      } else if (footerView == null) {
        itemViewType = getItemViewType(position + 1);
      } else {
        itemViewType = getItemViewType(position + 2);
      }
      itemView = createItemView(itemViewType);
      itemView.setViewType(itemViewType);
      convertView = itemView;
    } else {
      itemView = (RecommendListItemView) convertView;
      int itemViewType = -1;
      if (headerView == null) {
        itemViewType = getItemViewType(position);
      } else if (footerView == null) {
        itemViewType = getItemViewType(position + 1);
      } else {
        itemViewType = getItemViewType(position + 2);
      }
      // A recycled view whose stored type differs from this row's type is replaced rather than
      // refilled; if createItemView returns null, the old view is kept.
      if (itemViewType != itemView.getViewType()) {
        itemView = createItemView(itemViewType);
        if (null != itemView) {
          itemView.setViewType(itemViewType);
          convertView = itemView;
        }
      }
    }

    // 显示标题
    if (showTitles) {
      itemView.setTitleState(true, true);
    } else {
      // Without showTitles, only the first row passes true as the second argument.
      if (position == 0) {
        itemView.setTitleState(false, true);
      } else {
        itemView.setTitleState(false, false);
      }
    }
    RecommendRow row = rows.get(position);
    // One-column rows fill slot 5, and only when they hold exactly one movie; a topic row with
    // more movies is returned unfilled.
    if (!row.isPromotion && (row.isTopic || row.movies.get(0).is_top)) {
      if (row.movies.size() == 1) {
        itemView.bindItem(row.movies.get(0), 5, row.isFirstInSection);
      }
      return convertView;
    }

    // Landscape rows fill slots 3 and 4, passing null for a slot beyond the row's movies so every
    // slot is rebound on each call.
    if (row.isHorizontal) {
      if (row.movies.size() > 1) {
        itemView.bindItem(row.movies.get(0), 3, row.isFirstInSection);
        itemView.bindItem(row.movies.get(1), 4, row.isFirstInSection);
      } else if (row.movies.size() == 1) {
        itemView.bindItem(row.movies.get(0), 3, row.isFirstInSection);
        itemView.bindItem(null, 4, row.isFirstInSection);
      } else {
        itemView.bindItem(null, 3, row.isFirstInSection);
        itemView.bindItem(null, 4, row.isFirstInSection);
      }
    } else if (row.isPromotion) {
      itemView.setData(row.promotions);
    } else {
      // Three-column rows use slots 0 to 2, with null for any slot past the row's movie count.
      if (row.movies.size() > 2) {
        itemView.bindItem(row.movies.get(0), 0, row.isFirstInSection);
        itemView.bindItem(row.movies.get(1), 1, row.isFirstInSection);
        itemView.bindItem(row.movies.get(2), 2, row.isFirstInSection);
      } else if (row.movies.size() == 2) {
        itemView.bindItem(row.movies.get(0), 0, row.isFirstInSection);
        itemView.bindItem(row.movies.get(1), 1, row.isFirstInSection);
        itemView.bindItem(null, 2, row.isFirstInSection);
      } else if (row.movies.size() == 1) {
        itemView.bindItem(row.movies.get(0), 0, row.isFirstInSection);
        itemView.bindItem(null, 1, row.isFirstInSection);
        itemView.bindItem(null, 2, row.isFirstInSection);
      } else {
        itemView.bindItem(null, 0, row.isFirstInSection);
        itemView.bindItem(null, 1, row.isFirstInSection);
        itemView.bindItem(null, 2, row.isFirstInSection);
      }
    }

    return convertView;
  }

  /**
   * Changes the position mapping used by getCount, getItem, getItemViewType and getView.
   */
  public void setHeaderView(View headerView) {
    this.headerView = headerView;
  }

  public void setFooterView(View footerView) {
    this.footerView = footerView;
  }
}
