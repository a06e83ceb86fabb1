package com.calnedor.services.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.model.ChatingUserModel;
import com.calnedor.services.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 聊天页面数据适配器
 */
public class ChatingUserAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Holds the chat rows and indexes them into sections by unread count.
     */
    private LayoutInflater inflater;

    /**
     * The caller's list is kept by reference. Later changes to it show up after
     * notifyDataSetChanged().
     */
    private List<ChatingUserModel> items;

    private Context context;

    public ChatingUserAdapter(Context context, List<ChatingUserModel> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Sections are unread counts. Returns the first row whose unread count equals i, or -1 if none
     * does. Each call scans the whole list.
     */
    @Override
    public int getPositionForSection(int i) {
        for (int j = 0; j < getCount(); j++) {
            if (items.get(j).getUnreadCount() == i) {
                return j;
            }
        }

        return -1;
    }

    /**
     * A row's section is its unread count, so rows with equal counts share a section.
     */
    @Override
    public int getSectionForPosition(int i) {
        return items.get(i).getUnreadCount();
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Child views are inflated and looked up only for a fresh row. A recycled row gets them
        // back from the holder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.chating_user_item, parent, false);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.chating_user_item_character);
            holder.unreadView = (TextView) convertView.findViewById(R.id.chating_user_item_avail);
            holder.nameView = (TextView) convertView.findViewById(R.id.chating_user_item_name);
            holder.stateView = (TextView) convertView.findViewById(R.id.chatting_user_item_state);
            holder.contentView = (TextView) convertView.findViewById(R.id.chating_user_item_contents);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.contentView.setText(items.get(i).getLastMessage());
        if (i == getPositionForSection(getSectionForPosition(i))) {
            holder.stateView.setVisibility(View.GONE);
        } else {
            holder.stateView.setVisibility(View.GONE);
        }
        if (items.get(i).getAvatarUrl() != null) {
            // A failed load falls back to the default profile image. Loaded avatars are cropped
            // round by CircleTransform.
            Picasso.with(context)
                    .load(items.get(i).getAvatarUrl())
                    .error(R.mipmap.my_profile1)
                    .transform(new CircleTransform())
                    .into(holder.avatarView);
        }
        // The badge number comes from getUnreadCount(). Zero or a negative value hides the badge.
        if (items.get(i).getUnreadCount() > 0) {
            holder.unreadView.setVisibility(View.VISIBLE);
            holder.unreadView.setText(String.valueOf(items.get(i).getUnreadCount()));
        } else {
            holder.unreadView.setVisibility(View.GONE);
        }
        holder.nameView.setText(items.get(i).getNickname());
        return convertView;
    }

    static final class ViewHolder {
        TextView contentView;
        TextView stateView;
        ImageView avatarView;
        TextView nameView;
        TextView unreadView;
    }
}
