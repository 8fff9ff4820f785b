/*
 * Backs a list of local videos, inflating and reusing row views and keeping each position's
 * checked flag in a SparseBooleanArray keyed by position. getView binds a video through a view
 * holder, then styles the row from the choice mode and the selection state. The selection methods
 * read and write that same array, so its keys only match rows while the list order stays the same.
 * Binding also fills in a video's status from its play record while the status is still 0, writing
 * the result back onto the video object.
 */
package com.alnolia.phone.local.privacy;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.phone.local.VideoThumbnailLoader;
import com.quavelio.kankan.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LocalVideoAdapter extends BaseAdapter {

    private Context context;
    private List<LocalVideo> videos;
    private VideoThumbnailLoader thumbnailLoader;
    private LocalPlayRecordDao playRecordDao;
    /**
     * Checked flags keyed by list position, since getItemId returns the position; a key that was
     * never stored reads as false.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Starts in multiple-choice mode; getView, toggleSelection and getSelectedCount all branch on
     * this value.
     */
    private int choiceMode = AbsListView.CHOICE_MODE_MULTIPLE;
    /**
     * While this is false, bind looks up a play record for any video whose status is still 0.
     */
    private boolean playStatusResolved = false;
    
    @Override
    public Object getItem(int position) {
        return getVideo(position);
    }

    /**
     * A null list is replaced by an empty ArrayList so later calls can use videos directly. A
     * non-null list is kept by reference, so setVideos and clearVideos also change the caller's
     * list.
     */
    public LocalVideoAdapter(Context context, List<LocalVideo> videos, LocalPlayRecordDao playRecordDao) {
        if (videos == null) {
            this.videos = new ArrayList<LocalVideo>();
        } else {
            this.videos = videos;
        }
        this.context = context;
        this.playRecordDao = playRecordDao;
        this.thumbnailLoader = new VideoThumbnailLoader(context);
    }
    
    
    public int getChoiceMode() {
        return choiceMode ;
    }

    /**
     * Copies into the existing list rather than replacing the reference; a null argument leaves
     * both the data and the view unchanged.
     */
    public void setVideos(List<LocalVideo> videos) {
        if (videos != null) {
            this.videos.clear();
            this.videos.addAll(videos);
            notifyDataSetChanged();
        }
    }

    /**
     * Notifies the view only when something was actually removed.
     */
    public void clearVideos() {
        if (this.videos.size() > 0) {
            this.videos.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return videos == null ? 0 : videos.size();
    }

    /**
     * List.get throws IndexOutOfBoundsException for positions outside 0..getCount()-1.
     */
    public LocalVideo getVideo(int position) {
        return videos == null ? null : videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, which is why getView and the selection methods can use
        // positions as selectedItems keys.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoViewHolder holder = null;
        // A row is inflated only when there is none to reuse; its holder is stored as the tag so
        // recycled rows skip the view lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.local_video_list_item, null);
            holder = new VideoViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (VideoViewHolder) convertView.getTag();
        }

        LocalVideo video = getVideo(position);
        if (video != null) {
            holder.bind (video) ;
            
            int backgroundDrawableId = R.drawable.local_video_item_selector ;
            // NONE hides the cover and checkbox and clears the check. MULTIPLE shows both and
            // picks a white background, which the selection block below may switch back to the
            // selector.
            switch ( getChoiceMode () ) {
                case AbsListView.CHOICE_MODE_NONE:
                    holder.coverView.setVisibility ( View.GONE );
                    holder.checkBox.setChecked ( false );
                    holder.checkBox.setVisibility ( View.GONE );
                    backgroundDrawableId = R.drawable.local_video_item_selector ;
                    break ;
                    
                case AbsListView.CHOICE_MODE_MULTIPLE:
                    holder.coverView.setVisibility ( View.VISIBLE );
                    holder.checkBox.setVisibility ( View.VISIBLE );
                    backgroundDrawableId =  android.R.color.white;
                    break ;
            }
            
            // With any flag stored, a checked row hides its cover and keeps the background chosen
            // above, while an unchecked row shows the cover and gets the selector. Example: in
            // multiple mode with position 3 checked, row 3 is white with no cover and row 4 shows
            // the cover on the selector background.
            if ( selectedItems != null && selectedItems.size () > 0 ) 
            {
                boolean isSelected = selectedItems.get ( (int)getItemId ( position ) ) ;
                if ( isSelected )
                {
                    holder.coverView.setVisibility ( View.GONE );
                }
                else
                {
                    holder.coverView.setVisibility ( View.VISIBLE );
                    backgroundDrawableId = R.drawable.local_video_item_selector ;
                }
                holder.checkBox.setChecked ( isSelected );
            }
            else
            {
                holder.checkBox.setChecked ( false );
                //将焦点清除
                holder.itemView.setSelected ( false );
                holder.itemView.setFocusable ( false );
            }
            holder.itemView.setBackgroundResource ( backgroundDrawableId );
            // Other positions reset the padding because a recycled row may previously have been
            // position 0.
            if ( position == 0 )//第一个item顶部留出间距
            {
                convertView .setPadding ( 0, context.getResources ().getDimensionPixelSize ( R.dimen.padding_2 ), 0, 0 );
            }
            else
            {
                convertView .setPadding ( 0, 0, 0, 0 );
            }
        }
        return convertView;
    }
    
    /**
     * Returns the live array, so changes made by the caller change what getView draws.
     */
    public SparseBooleanArray getSelectedItems () 
    {
        return selectedItems ;
    }
    
    /**
     * In NONE mode any toggle clears every flag; in MULTIPLE mode the flag at position is flipped.
     * Neither path notifies, so the caller must refresh the list.
     */
    public void toggleSelection (int position)
    {
        switch ( getChoiceMode () )
        {
            case AbsListView.CHOICE_MODE_NONE :
                clearSelection () ;
                break ;
            case AbsListView.CHOICE_MODE_MULTIPLE :
                boolean value = selectedItems.get ( position ) ;
                selectedItems.put ( position , !value) ;
                break ;
        }
    }
    
    /**
     * Counts true flags only for positions 0..getCount()-1, so keys past the end of the list are
     * ignored; outside multiple mode the result is 0.
     */
    public int getSelectedCount () 
    {
        int selectedCount = 0 ;
        if ( getChoiceMode () ==  AbsListView.CHOICE_MODE_MULTIPLE ) 
        {
            SparseBooleanArray selectItems = getSelectedItems () ;
            int count = getCount () ;
            for ( int index = 0; index < count; index++ ) 
            {
                if ( selectItems.get ( index ) ) 
                {
                    selectedCount++ ;
                }
            }
        }
        return selectedCount ;
    }
    
    /**
     * Stores true for every current position, then returns the number of stored keys. This equals
     * getCount() only when no key outside 0..getCount()-1 was stored earlier: with 5 videos and an
     * earlier entry at key 7, the result is 6.
     */
    public int selectAll () 
    {
        int selectedCount = 0 ;
        SparseBooleanArray selectItems = getSelectedItems () ;
        int count = getCount () ;
        for ( int index = 0; index < count; index++ ) 
        {
            selectItems.put ( index , true ) ;
        }
        selectedCount = selectedCount + selectItems.size() ;
        
        notifyDataSetChanged () ;
        return selectedCount ;
    }
    
    /**
     * Does not notify; callers refresh the list themselves.
     */
    public void clearSelection () 
    {
        selectedItems.clear () ;
    }
    
    /**
     * Keys are visited in ascending order, so the videos come back in list order, each looked up
     * by its stored position.
     */
    public List<LocalVideo> getSelectedVideos () 
    {
        SparseBooleanArray selectedItem = getSelectedItems () ;
        List<LocalVideo> selectedVideos = new ArrayList<LocalVideo>( selectedItem .size () ) ;
        for ( int index = 0; index < selectedItem.size (); index++ ) 
        {
            boolean selected = selectedItem.valueAt ( index ) ;
            if ( selected ) 
            {
                int position = selectedItem.keyAt ( index ) ;
                LocalVideo selectedVideo = getVideo ( position ) ;
                selectedVideos.add ( selectedVideo ) ;
            }
        }
        return selectedVideos ;
    }
    

    /**
     * Holds a row's child views, found once for each inflated row.
     */
    class VideoViewHolder {
        View                itemView ;
        ImageView           thumbView;
        TextView            titleView;
        TextView            sizeView;
        CheckBox            checkBox ;
        ImageView           coverView ;

        public VideoViewHolder(View convertView) {
            findViews(convertView);
        }

        private void findViews(View convertView) {
            itemView        = convertView.findViewById(R.id.view_local_video_item);
            titleView       = (TextView) convertView.findViewById(R.id.tv_local_video_title);
            sizeView        = (TextView) convertView.findViewById(R.id.tv_local_video_size);
            thumbView       = (ImageView) convertView.findViewById(R.id.video_image);
            checkBox        = (CheckBox) convertView.findViewById ( R.id.cover_checkbox ) ;
            coverView       = (ImageView) convertView.findViewById ( R.id.local_video_cover ) ;
        }

        public void bind(LocalVideo video) {
            
            
            // status 0 is resolved from the play record: 2 if a record exists, 1 otherwise
            if (!playStatusResolved && video.status == 0) {
                // The result is written to video.status, so later binds of the same object skip
                // this lookup.
                LocalPlayRecord record = playRecordDao.findByPath(video.path);
                // A record that reports isNewRecord is treated the same as no record, giving
                // status 1.
                if (record != null && !record.isNewRecord()) {
                    video.status = 2;
                } else {
                    video.status = 1;
                }
            }
            setTextState (titleView, video.status);
            titleView.setText(video.name);
            setTextState (sizeView, video.status);
            // Up to two decimals with an M suffix: a size of 12.5 shows as "12.5M" and 3.0 as
            // "3M".
            DecimalFormat df = new DecimalFormat("0.##");
            sizeView.setText(df.format(video.size)+"M");
            thumbnailLoader.loadThumbnail(thumbView, video.path);
            
        }
        
        /**
         * Status 0 sets the view enabled and selected, 1 enabled only, and 2 disabled and
         * selected, for the layout's state lists to style. Any other value leaves whatever state
         * the recycled view already had.
         */
        private void setTextState (TextView view , int status )
        {
            switch ( status )
            {
                case 0 :
                    view.setEnabled ( true );
                    view.setSelected ( true );
                    break ;
                case 1 :
                    view.setEnabled ( true );
                    view.setSelected ( false );
                    break ;
                case 2 :
                    view.setEnabled ( false );
                    view.setSelected ( true );
                    break ;
                default :
                    break ;
            }
        }
    }
}
