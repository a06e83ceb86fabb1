/*
 * Runs a photo-upload grid in which each ImageDataModel is either an uploaded image (success, data
 * is a Uri) or an add placeholder (data is a drawable resource id). Tapping a placeholder opens a
 * SingleChoiceDialog, and onSelected then starts either the camera (request code 100) or a gallery
 * picker (request code 200) for the hosting Activity to handle; after a camera shot, getCameraUri
 * returns the compressed file. Tapping an uploaded image opens OpenImagesActivity with the
 * uploaded images. The delete icon asks for confirmation, then DeleteImageTask posts to an
 * endpoint picked by Applications.categoryIndex and edits the list on success. The context is cast
 * to Activity, so it must be one.
 */
package com.calnedor.services.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.ImageDataModel;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.OpenImage.OpenImagesActivity;
import com.calnedor.services.utils.SingleChoiceDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class ImageGridAdapter extends BaseAdapter implements SingleChoiceDialog.ChoiceListener {
    private LayoutInflater inflater;
    private List<ImageDataModel> items;
    private Context context;
    /**
     * The model most recently tapped in pickImage.
     */
    private ImageDataModel selectedItem;
    /**
     * Set only when the camera option is chosen, and read later by getCameraUri.
     */
    private Uri cameraImageUri;
    /**
     * Records the placeholder slot the user tapped before the pick dialog opened.
     */
    private int selectedPosition;

    public ImageGridAdapter(Context context, List<ImageDataModel> items) {
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = items;
    }

    private void pickImage(final int position) {
        selectedItem = items.get(position);
        if (!selectedItem.isSuccess()) {
            selectedPosition = position;
            ArrayList<String> pickOption = new ArrayList<String>();
            // onSelected treats choice 0 as the camera and 1 as the gallery picker, so the order
            // of the photo_way entries must match.
            for (int i = 0; i < context.getResources().getStringArray(R.array.photo_way).length; i++) {
                pickOption.add(context.getResources().getStringArray(R.array.photo_way)[i]);
            }

            SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context, this);
            // The 10 passed here comes back as the mode in onSelected, which ignores any other
            // mode.
            choiceDialog.show(pickOption, 0, 10,
                    context.getResources().getString(R.string.dialog_select_loading_photo_way), "",
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.cancel), false);
        } else {
            openImagePreview(position);
        }

    }

    /**
     * Returns null when the DCIM/DDLX folder neither exists nor can be created. The name has
     * one-second resolution, so two shots taken in the same second get the same file name.
     */
    private static File createImageFile() {
        // Create an image file name
        File image = null;
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "DDLX");
        if (dir.exists() || dir.mkdirs()) {
            String imageFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            image = new File(dir.getPath() + File.separator + imageFileName + ".jpg");
        }
        return image;
    }

    /**
     * Builds the preview list starting at the tapped item and wrapping around to the earlier ones.
     * With four uploaded items and position 2 tapped, the order is 2, 3, 0, 1.
     */
    private void openImagePreview(int position) {
        ArrayList<String> images = new ArrayList<String>();
        for (int i = position; i < items.size(); i++) {
            if (items.get(i).isSuccess()) {
                Uri img = (Uri) items.get(i).getData();
                // The extension is the text after the last dot of the Uri string. With no dot,
                // lastIndexOf gives -1 and the whole string is taken, which matches none of the
                // accepted extensions.
                String ext = img.toString().substring(img.toString().lastIndexOf('.') + 1, img.toString().length());
                if (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpe")
                        || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("bmp")) {
                    images.add(img.toString());
                }
            }
        }
        // The second pass adds the items before the tapped one, completing the wrap-around.
        if (position > 0) {
            for (int i = 0; i < position; i++) {
                if (items.get(i).isSuccess()) {
                    Uri img = (Uri) items.get(i).getData();
                    String ext = img.toString().substring(img.toString().lastIndexOf('.') + 1, img.toString().length());
                    if (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpe")
                            || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("bmp")) {
                        images.add(img.toString());
                    }
                }
            }
        }
        Intent intent = new Intent(context, OpenImagesActivity.class);
        intent.putExtra("imgs", images);
        ((Activity) context).startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    /**
     * Passes the captured file's path through ImageUtils.compressImage and parses the returned
     * path. cameraImageUri must already have been set by choosing the camera option.
     */
    public Uri getCameraUri() {
        return Uri.parse(ImageUtils.compressImage(cameraImageUri.getPath()));
    }

    @Override
    public void onSelected(int position, int mode) {
        if (mode == 10) {
            if (position == 0) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File imageFile = createImageFile();
                // If no file could be prepared, the camera is not launched and the choice does
                // nothing.
                if (imageFile == null) {
                    return;
                }
                cameraImageUri = Uri.fromFile(imageFile);
                // EXTRA_OUTPUT makes the camera write the photo to cameraImageUri, which
                // getCameraUri later reads.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                ((Activity) context).startActivityForResult(cameraIntent, 100);
            } else if (position == 1) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                ((Activity) context).startActivityForResult(intent, 200);
            }
        }
    }

    /**
     * onPreExecute shows a loading dialog on the UI thread, doInBackground posts the delete
     * request, and onPostExecute dismisses the dialog and applies the result. position is the
     * index captured when the delete was confirmed.
     */
    class DeleteImageTask extends AsyncTask<String, Void, Map> {
        private int position;
        LoadingDialog loadingDialog;

        public DeleteImageTask(int position) {
            this.position = position;
        }

        /**
         * params[0] is the endpoint path handed to Applications.buildUrl, and params[1] is the
         * file id sent as iid. The form also carries the common parameters.
         */
        protected Map requestDelete(String... params) {
            String url = Applications.buildUrl(params[0]);
            Map parameters = new HashMap();
            Applications.instance.addCommonParams(parameters);

            parameters.put("iid", params[1]);
            Map findResult = null;

            // Upload target 100 (the profile) also needs the user id.
            if (Applications.categoryIndex == 100) {
                parameters.put("uid", Applications.preferenceStore.get("uid"));
            }
            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(requestFactory);
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            // A RestClientException leaves findResult null, and handleDeleteResult then only
            // dismisses the dialog without any message.
            try {
                findResult = template.postForObject(url, parameters, Map.class);
            } catch (RestClientException e) {
            }
            return findResult;
        }

        protected void handleDeleteResult(Map deleteResult) {
            this.loadingDialog.dismiss();
            if (deleteResult != null) {
                // Removes the captured index, so the list must not have changed since the task
                // started. If the new last item is an uploaded image, a placeholder is appended so
                // an add slot reappears. For example, [img, img, img] becomes [img, img,
                // placeholder].
                if (deleteResult.get("return_code").toString().equals("SUCCESS")) {
                    items.remove(position);
                    ImageGridAdapter.this.notifyDataSetChanged();
                    if (items.get(items.size() - 1).isSuccess()) {
                        items.add(new ImageDataModel(false, R.mipmap.default_add_img));
                        ImageGridAdapter.this.notifyDataSetChanged();
                    }
                } else {
                    // On any other return_code, the server's err_code_desc is shown as a toast.
                    Toast.makeText(context, (String) deleteResult.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Map doInBackground(String... params) {
            return requestDelete(params);
        }

        @Override
        protected void onPostExecute(Map deleteResult) {
            handleDeleteResult(deleteResult);
        }

        @Override
        protected void onPreExecute() {
            this.loadingDialog = new LoadingDialog(ImageGridAdapter.this.context);
            this.loadingDialog.show();
        }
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.album_grid_item, parent, false);
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.album_upload_item_img);
        ImageView deleteImg = (ImageView) view.findViewById(R.id.album_upload_item_delete);
        // Every cell image is resized to a 120dp square, converted to pixels.
        int width = ImageUtils.dipToPx(Applications.instance.getAppContext(), 120);
        // A placeholder's data is cast to an int resource id and an uploaded item's data to a Uri,
        // so the success flag must match the data type. Only uploaded items show the delete icon.
        if (!items.get(position).isSuccess()) {
            Picasso.with(context).load((int) items.get(position).getData()).resize(width, width).into(imageView);
            deleteImg.setVisibility(View.INVISIBLE);
        } else {
            Picasso.with(context).load((Uri) items.get(position).getData()).resize(width, width).into(imageView);
            deleteImg.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage(position);
            }
        });
        deleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.dialog_delete_item))
                        .setCancelable(false)
                        .setNegativeButton(context.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        String imageDeleteUrl = null;

                                        // The endpoint depends on the upload target; any
                                        // other code leaves the URL null.
                                        switch (Applications.categoryIndex) {
                                            case 0:
                                                imageDeleteUrl = context.getString(R.string.url_delete_tour_image);
                                                break;
                                            case 1:
                                                imageDeleteUrl = context.getString(R.string.url_delete_total_image);
                                                break;
                                            case 2:
                                                imageDeleteUrl = context.getString(R.string.url_delete_oversea_leader_img);
                                                break;
                                            case 3:
                                                imageDeleteUrl = context.getString(R.string.url_delete_city_leader_img);
                                                break;
                                            case 4:
                                                imageDeleteUrl = context.getString(R.string.url_delete_museum_img);
                                                break;
                                            case 100:
                                                imageDeleteUrl = context.getString(R.string.url_mydata_profile_delete_file);
                                                break;
                                            default:
                                                break;
                                        }
                                        // The network is checked before starting the task. If
                                        // there is none, no request is made and the list is
                                        // unchanged.
                                        if (Applications.isNetworkAvailable(context)) {
                                            // Uses the position bound to this cell, and that index
                                            // is what the task removes on success.
                                            new DeleteImageTask(position).execute(imageDeleteUrl, items.get(position).getFileId());
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setTitle(context.getString(R.string.cancel));
                alert.show();
            }
        });
        return view;
    }

}
