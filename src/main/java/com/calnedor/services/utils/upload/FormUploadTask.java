/*
 * Uploads a multipart form with progress shown in a horizontal, non-cancelable dialog, then passes
 * the parsed JSON reply to a listener. The execute arguments are the file path (null or empty
 * sends no file) and the cid value. The caller's extra fields are added first, then the signing
 * fields from Applications, the cid and the optional file. ProgressMultipartEntity reports bytes
 * written while the body streams, and these are turned into percentages that update the dialog.
 * onPreExecute must create the dialog before upload uses it, which AsyncTask's order guarantees.
 */
package com.calnedor.services.utils.upload;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.springframework.web.client.ResourceAccessException;

import json.JsonParser;

public class FormUploadTask extends AsyncTask<String, Integer, Map> {
    private Context context;
    private String url;
    private ProgressDialog progressDialog;
    /**
     * Stays 0 when no file is given. That disables progress reporting, and a missing file also
     * measures as 0.
     */
    private Long fileSize = 0l;
    /**
     * Extra form fields. Each value is sent as text through String.valueOf, so a null value is
     * sent as "null".
     */
    private HashMap params;

    public FormUploadTask(Context context, HashMap params, String url) {
        this.context = context;
        this.params = params;
        this.url = url;
    }

    @Override
    protected Map doInBackground(String... params) {
        return upload(params);
    }

    /**
     * Adds one UTF-8 text part per key of the caller's map.
     */
    private void addParams(ProgressMultipartEntity entity) {
        for (String key : (Set<String>) this.params.keySet()) {
            StringBody param = null;
            try {
                param = new StringBody(String.valueOf(this.params.get(key)), Charset.forName("UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
            entity.addPart(key, param);
        }
    }

    protected Map upload(String... strings) {
        Map result = null;
        File sourceFile = null;
        // The file size is measured before streaming so that progress can be expressed as a
        // percentage of it.
        if (strings[0] != null && !strings[0].isEmpty()) {
            sourceFile = new File(strings[0]);
            fileSize = sourceFile.length();
        }
        HttpClient httpClient = null;
        try {
            String postUrl = Applications.buildUrl(url);
            httpClient = new DefaultHttpClient();
            HttpContext httpContext = new BasicHttpContext();
            HttpPost httpPost = new HttpPost(postUrl);
            ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                @Override
                public void onProgress(long num) {
                    // without a file there is no size to measure progress against
                    if (fileSize == 0) return;
                    // The count includes the text fields and multipart boundaries, so it can run
                    // past the file size, which is why the percentage is capped at 100. For
                    // example, 512000 bytes written of a 1024000-byte file gives 50.
                    Long progress = num * 100 / fileSize;
                    if (progress > 100) progress = 100l;
                    publishProgress(progress.intValue());
                }
            });
            if (params != null) addParams(entity);
            String uid = (String) Applications.preferenceStore.get("uid");
            // With no stored uid, a fixed placeholder value is sent.
            if (uid == null) uid = "0123456789";
            StringBody partner = new StringBody(Applications.instance.getPartner(), Charset.forName("UTF-8"));
            StringBody timestamp = new StringBody(Applications.instance.getTimestamp(), Charset.forName("UTF-8"));
            StringBody nonceStr = new StringBody(Applications.instance.getNonceStr(), Charset.forName("UTF-8"));
            StringBody sign = new StringBody(Applications.instance.getSign(), Charset.forName("UTF-8"));
            StringBody uuid = new StringBody(uid, Charset.forName("UTF-8"));
            // The second execute argument becomes the cid part, so execute needs at least two
            // arguments.
            StringBody cid = new StringBody(strings[1], Charset.forName("UTF-8"));
            entity.addPart("partner", partner);
            entity.addPart("uid", uuid);
            entity.addPart("timestamp", timestamp);
            entity.addPart("nonceStr", nonceStr);
            entity.addPart("sign", sign);
            entity.addPart("cid", cid);
            if (strings[0] != null && !strings[0].isEmpty())
                entity.addPart("file", new FileBody(sourceFile));
            progressDialog.setMax(100);

            httpPost.setEntity(entity);
            // The entity streams during this call, and onProgress fires from this background
            // thread; publishProgress hands the value to the UI thread.
            HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);
            HttpEntity httpEntity = httpResponse.getEntity();
            // Any exception, including a reply that is not JSON, ends with a null result.
            result = JsonParser.fromJson(EntityUtils.toString(httpEntity), Map.class);
        } catch (ResourceAccessException e){
        } catch (Exception e) {
        } finally {
            // A new client is made per upload, and its connections are released here whether or
            // not the upload succeeded.
            if (httpClient != null) httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    public interface FormUploadListener {
        void onResult(Map response);
    }

    /**
     * Must be set before execute, because handleResult calls it for every parsed response.
     */
    FormUploadListener listener;
    public void setListener(FormUploadListener listener) {
        this.listener = listener;
    }

    /**
     * The dialog is always dismissed. The listener must be set, and it is called only when a
     * response was parsed; otherwise the network message shows.
     */
    protected void handleResult(Map response){
        progressDialog.dismiss();
        if (response != null) listener.onResult(response);
        else Toast.makeText(context, context.getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog exists by the time upload
        // calls setMax.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.progress_file_upload));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void updateProgress(Integer... progress) {
        progressDialog.setProgress(progress[0]);
        // Shows the percentage in the message; for example, a value of 50 appends "(50%)".
        progressDialog.setMessage(context.getString(R.string.progress_file_upload) + "(" + progress[0] + "%)");
    }

    @Override
    protected void onPostExecute(Map result) {
        handleResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }
}
