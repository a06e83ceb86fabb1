/*
 * Pages image thumbnails for an upload screen. A false isSuccess marks a drawable resource id
 * placeholder, and a true one marks a Uri of an uploaded image. Unless readOnly is set, tapping a
 * page collects the paths and file ids of successful entries. With none it starts
 * AlbumUploadActivity for result 2000. Otherwise a SingleChoiceDialog is shown, and onSelected
 * either starts that upload or opens OpenImagesActivity with the paths. Only a CatTotalActivity
 * host changes the global category, setting index 1 and type 1, before an upload.
 */
package com.calnedor.services.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calnedor.services.R;
import com.calnedor.services.activity.register.AlbumUploadActivity;
import com.calnedor.services.activity.roleCategory.CatTotalActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.ImageDataModel;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.OpenImage.OpenImagesActivity;
import com.calnedor.services.utils.SingleChoiceDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class UploadImagePagerAdapter  extends PagerAdapter implements SingleChoiceDialog.ChoiceListener {

    private Context context;
    private List<ImageDataModel> images;
    /**
     * Last page built by instantiateItem; ViewPager's offscreen pages mean it may not be the
     * visible one.
     */
    private ImageView currentImage;
    private boolean readOnly;
    private ArrayList<String> selectedPaths;
    private ArrayList<String> selectedIds;

    public UploadImagePagerAdapter(Context context, List<ImageDataModel> images, boolean readOnly) {
        this.context = context;
        this.images = images;
        this.readOnly = readOnly;
    }

    @Override
    public int getCount() {
        return this.images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == ((View)o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        currentImage = new ImageView(this.context);
        int width = ImageUtils.dipToPx(Applications.instance.getAppContext(), 150);
        int height = ImageUtils.dipToPx(Applications.instance.getAppContext(), 120);
        // The (int) cast unboxes a resource id and the (Uri) cast expects a Uri; any other data
        // type throws ClassCastException.
        if (!this.images.get(position).isSuccess())
            Picasso.with(this.context).load((int)this.images.get(position).getData()).resize(width, height).into(currentImage);
        else
            Picasso.with(this.context).load((Uri)this.images.get(position).getData()).resize(width, height).into(currentImage);
        currentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!readOnly)
                    openPhotoSelector();
            }
        });
        // Adding at index 0 doesn't set the paging order, which ViewPager decides from the page
        // positions.
        container.addView(currentImage, 0);
        return currentImage;
    }

    /**
     * Open photo selector
     */
    private void openPhotoSelector() {
        this.selectedPaths = new ArrayList<String>();
        this.selectedIds = new ArrayList<String>();
        // Both lists grow together, so entry k of each refers to the same uploaded image.
        for (int i = 0; i < this.images.size(); i++) {
            if (this.images.get(i).isSuccess()) {
                this.selectedPaths.add(this.images.get(i).getData().toString());
                this.selectedIds.add(this.images.get(i).getFileId());
            }
        }
        // With no uploaded images the dialog is skipped and the upload screen opens directly.
        if (this.selectedPaths.size() == 0) {
            // Other host activities leave categoryIndex and categoryType as they were.
            if ((Activity)context instanceof CatTotalActivity) {
                Applications.categoryIndex = 1;
                Applications.categoryType = 1;
            }
            Intent intent = new Intent(this.context, AlbumUploadActivity.class);
            // Both the cat extra and the request code are 2000, which tells the host's
            // onActivityResult that the result comes from this adapter's upload.
            intent.putExtra("cat", 2000);
            intent.putExtra("imgs", this.selectedPaths);
            intent.putExtra("ids", this.selectedIds);
            ((Activity)context).startActivityForResult(intent, 2000);
            ((Activity)context).overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else {
            ArrayList<String> dialogList = new ArrayList<String>();

            for (int i = 0; i < context.getResources().getStringArray(R.array.photo_view).length; i++) {
                dialogList.add(context.getResources().getStringArray(R.array.photo_view)[i]);
            }

            // onSelected handles only requestCode 100, matching the value passed here.
            new SingleChoiceDialog(this.context, this).show(dialogList, 0, 100,
                    context.getResources().getString(R.string.dialog_select_loading_photo_way), "",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.cancel), false);
        }
    }

    public ImageView getCurrentImage() {
        return currentImage;
    }

    @Override
    public void onSelected(int i, int requestCode) {
        // It's a method to change photo
        if (requestCode == 100) {
            switch (i) {
                case 0:
                    // Check current activity
                    if ((Activity)context instanceof CatTotalActivity) {
                        Applications.categoryIndex = 1;
                        Applications.categoryType = 1;
                    }
                    Intent intent = new Intent(this.context, AlbumUploadActivity.class);
                    intent.putExtra("cat", 2000);
                    intent.putExtra("imgs", this.selectedPaths);
                    intent.putExtra("ids", this.selectedIds);
                    ((Activity)context).startActivityForResult(intent, 2000);
                    ((Activity)context).overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    break;
                case 1:
                    Intent intent1 = new Intent(this.context, OpenImagesActivity.class);
                    // Only the paths go to the viewer; the ids are not sent.
                    intent1.putExtra("imgs", this.selectedPaths);
                    ((Activity)context).startActivity(intent1);
                    ((Activity)context).overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    break;
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the ImageView returned by instantiateItem, so it is removed directly.
        container.removeView((View)object);
    }
}
