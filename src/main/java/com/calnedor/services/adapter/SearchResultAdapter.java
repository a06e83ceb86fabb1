/*
 * Shows paged search results in which one selected row expands into a panel with an image, an
 * intro and action buttons, while the other rows show only a title. Paging keeps visibleCount the
 * same way: getCount reports the first visibleCount items, loadMore grows it by pageSize, and
 * addItems appends to the shared list. The adapter itself is the click listener for both buttons
 * in every row. onClick acts on the entry at selectedPosition, whichever row's button was pressed.
 */
package com.calnedor.services.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.europ.EuropListItemActivity;
import com.calnedor.services.activity.europ.YuyueMuseumActivity;
import com.calnedor.services.model.EuropMainListModel;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 搜索结果数据适配器
 */
public class SearchResultAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;

    private List<EuropMainListModel> items;

    private Context ctx;

    /**
     * When true, the action button always uses the first label, ignoring the guide flag.
     */
    private boolean simpleMode;

    /**
     * Index of the expanded row. A value outside 0 to getCount() - 1 matches no row, so every row
     * stays collapsed.
     */
    private int selectedPosition;

    private int visibleCount;

    private int pageSize;

    private static String SHOP_TYPE = "shop";

    private static String REST_TYPE = "rest";

    private static String MUSEUM_TYPE = "museum";

    private static String TICKET_TYPE = "ticket";

    /**
     * Replaced each time the selected row is bound, so only the latest loaded animation is kept.
     */
    private Animation anim;

    public SearchResultAdapter(Context ctx, List<EuropMainListModel> items, int selectedPosition, boolean simpleMode, int visibleCount, int pageSize) {
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.ctx = ctx;
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.simpleMode = simpleMode;
        // Capped at the list size, e.g. a request of 10 with 4 results gives 4.
        this.visibleCount = Math.min(visibleCount, items.size());
        this.pageSize = pageSize;
    }

    public List<EuropMainListModel> getItems() {
        return this.items;
    }

    /**
     * The refresh collapses the previously selected row and expands the new one with its
     * animation.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        this.notifyDataSetChanged();
    }

    public void addItems(List<EuropMainListModel> items) {
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Example with 12 items, visibleCount 5 and pageSize 5: calls give 10 and return false, then
     * 12 and return true, then return true without notifying.
     */
    public boolean loadMore() {
        if (visibleCount == items.size()) {
            return true;
        }

        visibleCount = Math.min(visibleCount + pageSize, items.size());
        this.notifyDataSetChanged();

        return isAllShown();
    }

    public boolean isAllShown() {
        return visibleCount == items.size();
    }

    @Override
    public int getCount() {
        if (items.size() == 0) {
            return 0;
        }

        return visibleCount;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_result_item, null);
        }

        LinearLayout resultLayout = (LinearLayout) convertView.findViewById(R.id.search_result_layout);
        TextView titleView = (TextView) convertView.findViewById(R.id.search_result_item_title);

        // The selected row hides its title line and shows the panel with the trans_top_bottom
        // animation. Because this runs on every bind, the animation is loaded again whenever that
        // row is redrawn.
        if (selectedPosition == position) {
            titleView.setVisibility(View.GONE);
            anim = AnimationUtils.loadAnimation(ctx, R.anim.trans_top_bottom);
            resultLayout.setVisibility(View.VISIBLE);
            resultLayout.setAnimation(anim);
        } else {
            titleView.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.search_result_img);

        // The image loads for every row, including collapsed rows whose panel is hidden.
        Picasso.with(ctx).load(items.get(position).getImageUrl()).into(imageView);
        titleView.setText(items.get(position).getName());
        TextView contentsView = (TextView) convertView.findViewById(R.id.search_result_contents_txt);
        contentsView.setText(items.get(position).getIntro());

        Button contBtn = (Button) convertView.findViewById(R.id.search_result_cont_booking);
        // The same adapter handles both buttons; onClick tells them apart by view id.
        contBtn.setOnClickListener(this);

        Button actionBtn = (Button) convertView.findViewById(R.id.search_result_booking);
        actionBtn.setOnClickListener(this);


        // The continue button is hidden in every branch, and only the action label varies. Simple
        // mode or a guide flag of 1 uses one label, and any other value uses the second.
        if (simpleMode) {
            contBtn.setVisibility(Button.GONE);
            actionBtn.setText(ctx.getString(R.string.shop_one_send_btn_txt));
        } else {
            if (items.get(position).getGuideFlag() == 1) {
                contBtn.setVisibility(Button.GONE);
                actionBtn.setText(ctx.getString(R.string.shop_one_send_btn_txt));
            } else {
                contBtn.setVisibility(Button.GONE);
                actionBtn.setText(ctx.getString(R.string.shop_one_send_btn_txt1));
            }
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Uses selectedPosition rather than the clicked row, e.g. with row 3 selected, either
        // button opens items.get(3).
        EuropMainListModel entry = items.get(selectedPosition);
        switch (v.getId()) {
            case R.id.search_result_cont_booking:
                Intent museumIntent = new Intent(ctx, YuyueMuseumActivity.class);
                // Both screens receive the entry under the same "model" key, which the Intent
                // accepts only because EuropMainListModel is Parcelable or Serializable.
                museumIntent.putExtra("model", entry);
                ctx.startActivity(museumIntent);
                break;
            case R.id.search_result_booking:
                Intent detailIntent = new Intent(ctx, EuropListItemActivity.class);
                detailIntent.putExtra("model", entry);
                ctx.startActivity(detailIntent);
                break;
        }
    }
}
