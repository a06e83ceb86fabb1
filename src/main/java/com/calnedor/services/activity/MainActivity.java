/*
 * Serves as the app's start screen: it saves a logcat dump to a file, checks a remote properties
 * file for a newer build and handles the start button. If the remote version is higher,
 * DownloadTask fetches the APK in the background and passes it to the system installer; otherwise
 * the local version is shown. On start, a stored uid triggers LoginTask, whose success path stores
 * profile, chat and message-queue settings in the shared Applications state and starts
 * NotificationService. Every start path ends in LunchActivity, and a rejected login first clears
 * the stored session fields.
 */
package com.calnedor.services.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.apps.NotificationService;
import com.calnedor.services.model.UserModel;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Assigned in onCreate and written by checkVersion, which onResume calls only after onCreate
	 * has run.
	 */
	private TextView versionView;
	private String versionText;

	/**
	 * Hands the downloaded file to whatever activity handles the APK MIME type, normally the
	 * system package installer; the new-task flag starts it in its own task.
	 */
	private void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Copies the login info map into a UserModel and stores it, the uid and pdate in
	 * preferenceStore, then sets up chat and message-queue settings. Each cast expects the value
	 * to be a String, and flag must be an integer because it is unboxed.
	 */
	private void handleLoginInfo(Map info) {
		UserModel userModel = new UserModel();
		userModel.setCompany((String) info.get("country"));
		userModel.setAvatarUrl((String) info.get("acode"));
		userModel.setSignature((String) info.get("acodeN"));
		userModel.setEmail((String) info.get("character"));
		userModel.setBirthday((String) info.get("city"));
		userModel.setHobby((String) info.get("cityN"));
		userModel.setJob((String) info.get("countryN"));
		userModel.setLevel((int) info.get("flag"));
		userModel.setAddress((String) info.get("pm"));
		userModel.setUserId((String) info.get("uid"));
		userModel.setNickname((String) info.get("uname"));
		userModel.setPhone((String) info.get("unameEn"));
		userModel.setRegion((String) info.get("sl"));
		Applications.preferenceStore.put("uid", (String) info.get("uid"));
		Applications.preferenceStore.put("usermodel", userModel);
		String pdate = (String) info.get("pdate");
		// An absent or empty pdate is stored as "2".
		if (null == pdate || pdate.isEmpty()) pdate = "2";
		Applications.preferenceStore.put("pdate", pdate);
		// chat id has the form user@server
		String ch = (String) info.get("chatid");
		// The value "--" means the server sent no chat id; only a toast is shown and the chat
		// fields keep their previous values.
		if (ch.equals("--")) {
			Toast.makeText(this, "chatting id error", Toast.LENGTH_LONG).show();
		} else {
			// For example, "u1@srv" gives chatUser "u1" and chatServer "srv".
			String[] k = ch.split("@");
			Applications.chatId = ch;
			Applications.chatUser = k[0];
			Applications.chatServer = k[1];
			String chPass = (String) Applications.preferenceStore.get("ch_pass");
			Applications.preferenceStore.put("ch_pass", chPass);
		}
		// decoded topic holds four parts separated by '/', the third being the mq password
		String topic = (String) info.get("topic");
		// A null topic or "--" skips queue setup, so NotificationService is not started from here.
		if (null == topic || topic.equals("--")) {
			Toast.makeText(this, "topic error", Toast.LENGTH_LONG).show();
		} else {
			String mq = Applications.instance.decode(topic);
			String[] k = mq.split("/");
			Applications.mqHost = k[0];
			Applications.mqUser = k[1];
			String mqPass = k[2];
			Applications.preferenceStore.put("mq_pass", mqPass);
			Applications.mqTopic = k[3];
			// The service starts only when host, user, topic and password are all present and
			// non-empty.
			if (null == Applications.mqHost || Applications.mqHost.isEmpty()
					|| null == Applications.mqUser || Applications.mqUser.isEmpty()
					|| null == Applications.mqTopic || Applications.mqTopic.isEmpty()
					|| null == mqPass || mqPass.isEmpty()) {
				Toast.makeText(this, "topic information error", Toast.LENGTH_LONG).show();
			}else{
				Intent msgIntent=new Intent(this, NotificationService.class);
				startService(msgIntent);
			}
		}

	}

	/**
	 * Runs "logcat -d", which prints the current log buffer and exits, and writes each line to
	 * DDLX_LOG/log_file.txt under the public Downloads folder. Any earlier file is deleted first,
	 * so only the latest dump is kept. IOExceptions are printed, not thrown.
	 */
	private void saveLogcat(){
		File dirFile=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"DDLX_LOG");
		if(!dirFile.exists())dirFile.mkdir();
		try {
			File file = new File(dirFile.getPath() + File.separator + "log_file.txt");
			if (file.exists()){
				file.delete();
			}
			file.createNewFile();
			FileOutputStream fOut = new FileOutputStream(file);
			OutputStreamWriter mOsw=new OutputStreamWriter(fOut);
			Process process = null;
			BufferedReader bufferedReader = null;
			try {
				process =Runtime.getRuntime().exec("logcat -d");
				bufferedReader=new BufferedReader(
						new InputStreamReader(process.getInputStream()));

				StringBuilder log=new StringBuilder();
				String line;
				while((line=bufferedReader.readLine())!=null){
					mOsw.append(line + "\n");
					log.append(line);
				}
			} finally {
				// The nested finally makes sure fOut is closed even if closing the reader or
				// writer throws.
				if (process != null) process.destroy();
				try {
					if (bufferedReader != null) bufferedReader.close();
					mOsw.close();
				} finally {
					fOut.close();
				}
			}
		}catch (IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the URL in url[0] to pp.apk in the app's own downloads folder. doInBackground
	 * returns null on success or the exception text on failure, and onPostExecute uses that to
	 * decide between a toast and installApk.
	 */
	class DownloadTask extends AsyncTask<String, Integer, String> {

		ProgressDialog progressDialog;
		File apkFile;

		@Override
		protected String doInBackground(String... url) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL u = new URL(url[0]);
				connection = (HttpURLConnection) u.openConnection();
				connection.connect();
				int fileLength = connection.getContentLength();
				input = connection.getInputStream();
				apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "pp.apk");
				if (apkFile.exists()) apkFile.delete();
				output = new FileOutputStream(apkFile, false);
				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// A cancelled task returns here. AsyncTask then calls onCancelled instead of
					// onPostExecute, so nothing is installed.
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// Progress is a percentage. For example, 50000 of 200000 bytes gives 25. When
					// the server sends no length, getContentLength returns -1, nothing is
					// published and the dialog stays indeterminate.
					if (fileLength > 0)
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				return e.toString();
			} finally {
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (IOException ignored) {
				}
				if (connection != null) connection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.request_download));
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The first update switches the dialog from a spinner to a 0 to 100 bar.
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result != null)
				Toast.makeText(MainActivity.this, getResources().getString(R.string.download_fail) + ":" + result, Toast.LENGTH_LONG).show();
			else
				installApk(apkFile);
		}

	}

	public void checkVersion() {
		Applications.instance.prepareUpdateCheck();
		Properties properties = new Properties();
		try {
			StringBuffer property = new StringBuffer();
			property.append(getResources().getString(R.string.protocol)).append("://");
			property.append(getResources().getString(R.string.update_server)).append("/");
			property.append(getResources().getString(R.string.update_app)).append("/");
			property.append(getResources().getString(R.string.update_service));
			URL url = new URL(property.toString());
			properties.load(url.openStream());
			String version = properties.getProperty("apps.version");
			String download = properties.getProperty("apps.download");
			// If the version cannot be parsed, the default of 100 is used, which stands for 1.00.
			int online_version = 100;
			try {
				// For example, "1.5" becomes 150.
				online_version = (int) (Float.parseFloat(version) * 100);
			} catch (NumberFormatException ignored) {
			}
			Applications.instance.loadVersionCode();
			if (online_version > Applications.versionCode) {
				if (Applications.isNetworkAvailable(this))
					new DownloadTask().execute(new String[]{download});
				else
					Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
			} else {
				// For example, versionCode 150 shows "v 1.50". String.format uses the default
				// locale, so the decimal separator can be a comma.
				float vv = Applications.versionCode / 100.0f;
				versionText = "v " + String.format("%.2f", vv);
				versionView.setText(versionText);
			}
		} catch (IOException e) {
			Log.e("version code error", e.getMessage());
		}
	}

	@Override
	public void onClick(View view) {
		// Only the start button is handled. Without a stored uid the user goes straight to
		// LunchActivity without logging in.
		switch (view.getId()) {
			case R.id.start_btn:
				String uid = (String) Applications.preferenceStore.get("uid");
				if (null == uid || uid.isEmpty()) {
					Intent intent = new Intent(this, LunchActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				} else {
					new LoginTask().execute(new String[0]);
				}
				break;
		}

	}

	/**
	 * Uses the raw AsyncTask type. onClick passes an empty String[], which doInBackground casts
	 * back; requestLogin does not use it.
	 */
	class LoginTask extends AsyncTask {
		LoadingDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(MainActivity.this);
			loadingDialog.show();
		}

		@Override
		protected Map doInBackground(Object[] objects) {
			return requestLogin((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			handleLoginResult((Map) o);
		}

		/**
		 * POSTs the common parameters plus the stored uid and reads the response into a Map
		 * through the added Jackson converter. A RestClientException is logged and gives null,
		 * which handleLoginResult reports as a network problem.
		 */
		protected Map requestLogin(String... str) {
			String uidUrl = Applications.buildUrl(getString(R.string.url_uid_login));
			Map params = new HashMap();
			Applications.instance.addCommonParams(params);
			params.put("uid", Applications.preferenceStore.get("uid"));
			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Map resp = null;
			try {
				resp = restTemplate.postForObject(uidUrl, params, Map.class);
			} catch (RestClientException e) {
				Log.e("login error", String.valueOf(e.getMessage()));
			}
			return resp;
		}

		/**
		 * Runs on the UI thread after the request. The dialog is dismissed first so it cannot stay
		 * open on any path.
		 */
		protected void handleLoginResult(Map result) {
			loadingDialog.dismiss();
			if (null != result) {
				String code = result.get("return_code").toString();
				// Any return_code other than SUCCESS takes the reset branch.
				if (code.equals("SUCCESS")) {
					Map info = (Map) result.get("info");
					handleLoginInfo(info);
					// finish removes this screen so Back from LunchActivity does not return here.
					Intent intent = new Intent(MainActivity.this, LunchActivity.class);
					MainActivity.this.startActivity(intent);
					MainActivity.this.finish();
					MainActivity.this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				} else {
					// login rejected: clear the stored session and start over
					Applications.needLogin = true;
					Applications.sessionUser = null;
					Applications.sessionToken = null;
					Applications.sessionCookie = null;
					Applications.sessionKey = null;
					Applications.preferenceStore.put("usermodel", null);
					Applications.preferenceStore.put("uid", null);
					Applications.currentScreenCode = 0;
					Applications.lastScreenCode = 0;
					Applications.versionCode = 0;
					Intent intent = new Intent(MainActivity.this, LunchActivity.class);
					MainActivity.this.startActivity(intent);
					MainActivity.this.finish();
					MainActivity.this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				}
			} else {
				Toast.makeText(MainActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * requestWindowFeature must be called before setContentView, or Android throws. The logcat
	 * dump runs synchronously on every create.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		saveLogcat();
		versionView = (TextView) findViewById(R.id.main_version);
		// Without network the start button gets no listener, so tapping it does nothing until the
		// activity is created again.
		if (!Applications.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		} else {
			Intent msgIntent=new Intent(this, NotificationService.class);
			// Stops any running NotificationService; handleLoginInfo starts it again only after a
			// successful login with complete queue settings.
			stopService(msgIntent);
			((Button) findViewById(R.id.start_btn)).setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		// Rechecks on every resume with network, including a return from the installer screen.
		super.onResume();
		if (Applications.isNetworkAvailable(this))
			checkVersion();
	}

}
