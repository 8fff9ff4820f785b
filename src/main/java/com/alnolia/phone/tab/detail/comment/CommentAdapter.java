/*
 * Adapts a list of Comment objects into rows of nickname, time and text for a ListView. Callers
 * can hand over a whole list, append a page of server results, or insert a freshly posted comment
 * at the top. None of these calls notifyDataSetChanged, so the caller must do that afterwards for
 * the list to redraw.
 */
package com.alnolia.phone.tab.detail.comment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnolia.phone.data.Comment;
import com.alnolia.phone.data.UserInfo;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 评论列表：每行显示昵称、发布时间和内容
 */
public class CommentAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Comment> comments;

    public CommentAdapter(Context context) {
        this.context = context;
        comments = new ArrayList<Comment>();
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list also change what is
     * shown. Must not be null, since getCount and both add methods use it directly.
     */
    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    /**
     * 追加一页评论
     */
    public void addComments(Comment[] newComments) {
        // A null page is ignored and leaves the list unchanged.
        if (newComments != null) {
            comments.addAll(Arrays.asList(newComments));
        }
    }

    /**
     * 刚发表的评论放在最前面
     */
    public void addComment(String content, String nickName, String timeText) {
        Comment comment = new Comment();
        comment.content = content;
        comment.pub_time = timeText;
        // Fills only the fields that getView reads, and inserts at index 0 so the new comment
        // shows as the first row.
        comment.userinfo = new UserInfo();
        comment.userinfo.nickname = nickName;
        comments.add(0, comment);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so every id shifts by one when addComment inserts at index 0.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: a row is inflated and its TextViews cached in a ViewHolder tag only
        // once, and later getView calls reuse the cached views.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.comment_list_item, null);
            holder = new ViewHolder();
            holder.nickName = (TextView) convertView.findViewById(R.id.comment_item_nickname);
            holder.time = (TextView) convertView.findViewById(R.id.comment_item_time);
            holder.content = (TextView) convertView.findViewById(R.id.comment_item_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Comment comment = comments.get(position);
        // A comment without userinfo shows an empty nickname instead of failing on the null.
        holder.nickName.setText(comment.userinfo != null ? comment.userinfo.nickname : "");
        holder.time.setText(comment.getNoSecondPubTime());
        holder.content.setText(comment.content);
        return convertView;
    }

    private static class ViewHolder {
        TextView nickName;
        TextView time;
        TextView content;
    }
}
