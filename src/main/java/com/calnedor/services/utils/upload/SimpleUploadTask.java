/*
 * Uploads one file with only the partner and uid fields, with no dialog or progress, and passes
 * the resulting view URL, or an empty string, to a callback. The file path is the first execute
 * argument. The reply is parsed as JSON into a map, and its error field decides whether the URL is
 * passed on.
 */
package com.calnedor.services.utils.upload;

import android.content.Context;
import android.os.AsyncTask;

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

public class SimpleUploadTask extends AsyncTask<String, Void, Map> {
    private Context context;
    private String url;

    public SimpleUploadTask(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    protected Map doInBackground(String... params) {
        return upload(params);
    }

    /**
     * Any exception leaves the result null. handleResult turns a null result into an empty string
     * for the callback.
     */
    protected Map upload(String... params) {
        Map result = null;
        File sourceFile = new File(params[0]);
        HttpClient httpClient = null;
        try {
            String postUrl = Applications.buildUrl(url);
            httpClient = new DefaultHttpClient();
            HttpContext httpContext = new BasicHttpContext();
            HttpPost httpPost = new HttpPost(postUrl);
            // ProgressMultipartEntity is used with a listener that does nothing, so no progress is
            // tracked.
            ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                @Override
                public void onProgress(long num) {}
            });
            // A missing uid is not replaced with a default here.
            String uid = (String) Applications.preferenceStore.get("uid");
            StringBody partner = new StringBody(Applications.instance.getPartner(), Charset.forName("UTF-8"));
            StringBody uuid = new StringBody(uid, Charset.forName("UTF-8"));
            entity.addPart("partner", partner);
            entity.addPart("uid", uuid);
            entity.addPart("file", new FileBody(sourceFile));

            httpPost.setEntity(entity);
            HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);
            HttpEntity httpEntity = httpResponse.getEntity();
            result = JsonParser.fromJson(EntityUtils.toString(httpEntity), Map.class);
        } catch (ResourceAccessException e){
        } catch (Exception e) {
        } finally {
            // The client is created per upload and released on every path.
            if (httpClient != null) httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    public interface ResultCallback {
        void onResult(String file);
    }

    private ResultCallback listener;
    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * Calls the callback exactly once. It passes the "view" value when error is 0, and an empty
     * string for a null result or any other error value.
     */
    protected void handleResult(Map result){
        if (result != null) {
            // The error field must be present and numeric, because its value is cast to int.
            int error = (int) result.get("error");
            if (error == 0) listener.onResult((String) result.get("view"));
            else listener.onResult("");
        } else listener.onResult("");
    }

    @Override
    protected void onPostExecute(Map result) {
        // Runs on the UI thread, so the callback can update views. setListener must be called
        // before execute.
        handleResult(result);
    }
}
