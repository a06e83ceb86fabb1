/*
 * Uploads the single file at params[0] as multipart form data with the signing fields and an
 * optional flag, showing a percentage in a non-cancelable progress dialog. The JSON reply is read
 * as a map. On SUCCESS the listener receives the view URL and an id, and in every case a toast
 * shows the server or network message. Progress comes from bytes streamed by
 * ProgressMultipartEntity, measured against the file size taken before sending.
 */
package com.calnedor.services.utils.upload;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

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

public class ProgressUploadTask extends AsyncTask<String, Integer, Map> {
    private Context context;
    private String url;
    private ProgressDialog progressDialog;
    /**
     * Set from the file length in upload. A missing file measures 0, which makes progress jump to
     * 100.
     */
    private Long fileSize = 0l;
    /**
     * Zero sends no flag part. The value 100 also selects the "fid" key in the reply.
     */
    private int type;

    public ProgressUploadTask(Context context, String url, int type) {
        this.context = context;
        this.url = url;
        this.type = type;
    }

    @Override
    protected Map doInBackground(String... params) {
        return upload(params);
    }

    protected Map upload(String... params) {
        Map result = null;
        // params[0] is required, because a file part is always sent.
        File sourceFile = new File(params[0]);
        fileSize = sourceFile.length();
        HttpClient httpClient = null;
        try {
            String postUrl = Applications.buildUrl(url);
            httpClient = new DefaultHttpClient();
            HttpContext httpContext = new BasicHttpContext();
            HttpPost httpPost = new HttpPost(postUrl);
            ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                @Override
                public void onProgress(long num) {
                    // Example: 300000 of 600000 bytes gives 50. A zero size reports 100 to avoid
                    // dividing by zero.
                    Long progress = fileSize > 0 ? num * 100 / fileSize : 100l;
                    if (progress > 100) progress = 100l;
                    publishProgress(progress.intValue());
                }
            });
            // For example, type 3 adds flag "3" as text.
            if (type != 0) entity.addPart("flag", new StringBody(String.valueOf(type), Charset.forName("UTF-8")));
            String uid = (String) Applications.preferenceStore.get("uid");
            // With no stored uid, a fixed placeholder value is sent.
            if (uid == null) uid = "0123456789";
            StringBody partner = new StringBody(Applications.instance.getPartner(), Charset.forName("UTF-8"));
            StringBody timestamp = new StringBody(Applications.instance.getTimestamp(), Charset.forName("UTF-8"));
            StringBody nonceStr = new StringBody(Applications.instance.getNonceStr(), Charset.forName("UTF-8"));
            StringBody sign = new StringBody(Applications.instance.getSign(), Charset.forName("UTF-8"));
            StringBody uuid = new StringBody(uid, Charset.forName("UTF-8"));
            entity.addPart("partner", partner);
            entity.addPart("uid", uuid);
            entity.addPart("timestamp", timestamp);
            entity.addPart("nonceStr", nonceStr);
            entity.addPart("sign", sign);
            entity.addPart("file", new FileBody(sourceFile));
            progressDialog.setMax(100);

            httpPost.setEntity(entity);
            HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);
            HttpEntity httpEntity = httpResponse.getEntity();
            // Any exception, including a reply that is not JSON, leaves the result null.
            result = JsonParser.fromJson(EntityUtils.toString(httpEntity), Map.class);
        } catch (ResourceAccessException e){
        } catch (Exception e) {
        } finally {
            // The client is created per upload and released here on every path.
            if (httpClient != null) httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Receives the view URL and the id string chosen by type.
     */
    public interface UploadResultListener {
        void onUploaded(String file, String fid);
    }

    private UploadResultListener listener;
    public void setListener(UploadResultListener listener) {
        this.listener = listener;
    }

    /**
     * The dialog is always dismissed. A null result shows the network message. setListener must be
     * called before execute, because SUCCESS calls the listener.
     */
    protected void handleResult(Map result){
        progressDialog.dismiss();
        String msg;
        if (result != null) {
            // Every parsed reply is expected to contain return_code, and the message keys read
            // below depend on its value.
            msg = result.get("return_code").toString();
            if (msg.equals("SUCCESS")) {
                // type 100 answers with a file id, all others with a media id
                if (type == 100) listener.onUploaded((String) result.get("view"), (String) result.get("fid"));
                else listener.onUploaded((String) result.get("view"), (String) result.get("mid"));
                // The server's return_msg is shown after the listener has run.
                Toast.makeText(context, result.get("return_msg").toString(), Toast.LENGTH_SHORT).show();
            } else Toast.makeText(context, result.get("err_code_desc").toString(), Toast.LENGTH_SHORT).show();
        } else Toast.makeText(context, context.getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPreExecute() {
        // Created on the UI thread before the background work, which uses the dialog in upload.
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
