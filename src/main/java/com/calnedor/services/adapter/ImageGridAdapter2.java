/*
 * Shows a grid of images given as path strings and opens a full-screen viewer when one is tapped.
 * Each cell is a new ImageView that Picasso loads at a square size derived from columnWidth. A
 * click passes the whole list to OpenImagesActivity, rotated so the tapped image comes first. The
 * context must be an Activity, because openImages casts it to start the viewer and set the
 * transition.
 */
package com.calnedor.services.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calnedor.services.R;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.OpenImage.OpenImagesActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ImageGridAdapter2 extends BaseAdapter {
    private LayoutInflater inflater;

    private ArrayList<String> imagePaths;

    private Context context;

    private int columnWidth;

    public ImageGridAdapter2(Context context, ArrayList<String> imagePaths, int columnWidth) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.imagePaths = imagePaths;
        this.columnWidth = columnWidth;
    }

    /**
     * Builds a rotated copy, e.g. paths [a, b, c, d] with position 2 give [c, d, a, b]. Position 0
     * gives the list in its original order.
     */
    private void openImages(int position) {
        ArrayList<String> showImages = new ArrayList<String>();
        for (int i = position; i < imagePaths.size(); i++) {
            showImages.add(imagePaths.get(i));
        }

        if (position > 0) {
            for (int j = 0; j < position; j++) {
                showImages.add(imagePaths.get(j));
            }
        }

        Intent intent = new Intent(context, OpenImagesActivity.class);
        // The ArrayList is sent under the "imgs" key as a Serializable extra, so the viewer must
        // read it with the same key.
        intent.putExtra("imgs", showImages);
        ((Activity) context).startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return imagePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so each call creates a fresh ImageView and click listener.
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Side length before conversion, e.g. columnWidth 300 gives 300 / 3 - 25 = 75. The same
        // value goes through ImageUtils.dipToPx for both width and height.
        int sizeWidth = (columnWidth / 3) - 25;
        Picasso.with(context).load(imagePaths.get(position)).resize(ImageUtils.dipToPx(context, sizeWidth), ImageUtils.dipToPx(context, sizeWidth)).into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openImages(position);
            }
        });

        return imageView;
    }
}
