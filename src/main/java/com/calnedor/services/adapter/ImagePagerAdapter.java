/*
 * Pages image thumbnails resized to 150 by 120 dp. An entry whose isSuccess is false holds a
 * drawable resource id, and one whose isSuccess is true holds a Uri. Unless readOnly is set,
 * tapping a page gathers the paths and file ids of every successful entry. With none, it starts
 * AlbumUploadActivity for result 1000. Otherwise it shows a SingleChoiceDialog, and onSelected
 * then either starts that upload or opens OpenImagesActivity. Before an upload starts, the global
 * Applications.categoryIndex and categoryType are set from the type of the hosting activity.
 * selectedPaths and selectedIds are filled in openPhotoSelector and read in onSelected, so the
 * dialog's choice uses the lists from the latest tap.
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
import com.calnedor.services.activity.roleCategory.CatCityActivity;
import com.calnedor.services.activity.roleCategory.CatMuseumActivity;
import com.calnedor.services.activity.roleCategory.CatOPActivity;
import com.calnedor.services.activity.roleCategory.CatOverseaActivity;
import com.calnedor.services.activity.roleCategory.CatTotalActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.ImageDataModel;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.OpenImage.OpenImagesActivity;
import com.calnedor.services.utils.SingleChoiceDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter implements SingleChoiceDialog.ChoiceListener {

    private Context context;
    private List<ImageDataModel> images;
    /**
     * Holds the view from the latest instantiateItem call. ViewPager also creates neighbouring
     * pages, so this need not be the page on screen.
     */
    private ImageView currentImage;
    private boolean readOnly;
    private ArrayList<String> selectedPaths;
    private ArrayList<String> selectedIds;

    public ImagePagerAdapter(Context context, List<ImageDataModel> images, boolean readOnly) {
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
        // The size in pixels is worked out from the application context, not the activity passed
        // in.
        int width = ImageUtils.dipToPx(Applications.instance.getAppContext(), 150);
        int height = ImageUtils.dipToPx(Applications.instance.getAppContext(), 120);
        // getData is cast by the flag: (int) unboxes an Integer resource id, and (Uri) expects a
        // Uri. Data of the wrong type throws ClassCastException.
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
        // Index 0 puts each new page first among the container's children. ViewPager positions
        // pages itself, so this order doesn't set the paging order.
        container.addView(currentImage, 0);
        return currentImage;
    }

    /**
     * Open photo selector
     */
    private void openPhotoSelector() {
        this.selectedPaths = new ArrayList<String>();
        this.selectedIds = new ArrayList<String>();
        // Paths and ids are added in the same step, so index k of selectedPaths and of selectedIds
        // describe the same image.
        for (int i = 0; i < this.images.size(); i++) {
            if (this.images.get(i).isSuccess()) {
                this.selectedPaths.add(this.images.get(i).getData().toString());
                this.selectedIds.add(this.images.get(i).getFileId());
            }
        }
        // When no image has uploaded yet there is nothing to view, so the picker skips the dialog
        // and goes straight to upload.
        if (this.selectedPaths.size() == 0) {
            // Check current activity
            if ((Activity)context instanceof CatTotalActivity) {
                // Each host activity has its own index and type pair: CatTotal 1/2, CatOP 0/0,
                // CatOversea 2/0, CatCity 3/1, CatMuseum 4/0. Any other host leaves the previous
                // global values unchanged.
                Applications.categoryIndex = 1;
                Applications.categoryType = 2;
            } else if ((Activity)context instanceof CatOPActivity) {
                Applications.categoryIndex = 0;
                Applications.categoryType = 0;
            } else if ((Activity)context instanceof CatOverseaActivity) {
                Applications.categoryIndex = 2;
                Applications.categoryType = 0;
            } else if ((Activity)context instanceof CatCityActivity) {
                Applications.categoryIndex = 3;
                Applications.categoryType = 1;
            } else if ((Activity)context instanceof CatMuseumActivity) {
                Applications.categoryIndex = 4;
                Applications.categoryType = 0;
            }

            Intent intent = new Intent(this.context, AlbumUploadActivity.class);
            // The cat extra and the request code are both 1000, so the host activity's
            // onActivityResult receives the result under 1000.
            intent.putExtra("cat", 1000);
            intent.putExtra("imgs", this.selectedPaths);
            intent.putExtra("ids", this.selectedIds);
            ((Activity)context).startActivityForResult(intent, 1000);
            ((Activity)context).overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else {
            ArrayList<String> dialogList = new ArrayList<String>();

            // Copies the photo_view string array into the dialog list, reloading the array on each
            // pass.
            for (int i = 0; i < context.getResources().getStringArray(R.array.photo_view).length; i++) {
                dialogList.add(context.getResources().getStringArray(R.array.photo_view)[i]);
            }

            // onSelected acts only on requestCode 100, the value passed here, and reads the
            // selected lists this call has just filled.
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
                        Applications.categoryType = 2;
                    } else if ((Activity)context instanceof CatOPActivity) {
                        Applications.categoryIndex = 0;
                        Applications.categoryType = 0;
                    } else if ((Activity)context instanceof CatOverseaActivity) {
                        Applications.categoryIndex = 2;
                        Applications.categoryType = 0;
                    } else if ((Activity)context instanceof CatCityActivity) {
                        Applications.categoryIndex = 3;
                        Applications.categoryType = 1;
                    } else if ((Activity)context instanceof CatMuseumActivity) {
                        Applications.categoryIndex = 4;
                        Applications.categoryType = 0;
                    }
                    Intent intent = new Intent(this.context, AlbumUploadActivity.class);
                    intent.putExtra("cat", 1000);
                    intent.putExtra("imgs", this.selectedPaths);
                    intent.putExtra("ids", this.selectedIds);
                    ((Activity)context).startActivityForResult(intent, 1000);
                    ((Activity)context).overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    break;
                case 1:
                    // The viewer receives only the paths, without the file ids.
                    Intent intent1 = new Intent(this.context, OpenImagesActivity.class);
                    intent1.putExtra("imgs", this.selectedPaths);
                    ((Activity)context).startActivity(intent1);
                    ((Activity)context).overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    break;
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same ImageView that instantiateItem returned as the page's key object.
        container.removeView((View)object);
    }
}
