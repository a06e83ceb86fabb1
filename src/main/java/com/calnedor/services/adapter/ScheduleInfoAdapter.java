/*
 * Lists schedule entries, each with a title, a date and a delete icon, and lets the user delete
 * one after confirming. Tapping the icon opens a dialog, and confirming starts DeleteScheduleTask
 * with the row position. The task sends that entry's id to the server in the background. On a
 * SUCCESS reply it removes the row whose index was stored in pendingDeletePosition and refreshes
 * the list. Failures leave the list unchanged and show a toast.
 */
package com.calnedor.services.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.ScheduleCatInfoModel;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class ScheduleInfoAdapter extends BaseAdapter {

	private List<ScheduleCatInfoModel> infoList;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Set when the user confirms, and read in onPostExecute to choose the row to remove; it holds
	 * one index at a time, the one from the last confirmation.
	 */
	private int pendingDeletePosition;

	public ScheduleInfoAdapter(Context context,
			List<ScheduleCatInfoModel> list) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.infoList = list;
	}

	private void onItemClick(View view, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// setCancelable(false) keeps the back key from closing the dialog, so the user has to
		// press one of the two buttons.
		builder.setMessage(
				context.getString(R.string.dialog_delete_item))
				.setCancelable(false)
				.setNegativeButton(context.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							// The button labelled with R.string.ok runs the delete; the position
							// is stored first so that onPostExecute removes the same index that
							// doInBackground sent.
							public void onClick(final DialogInterface dialog,
									final int id) {
								pendingDeletePosition = position;
								new DeleteScheduleTask().execute(position);
							}
						})
				.setPositiveButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							// The button labelled with R.string.cancel only closes the dialog and
							// leaves the list unchanged.
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.setTitle(context.getString(R.string.cancel));
		alert.show();
	}

	/**
	 * Shows a loading dialog, posts the delete off the UI thread, and on the UI thread removes the
	 * row on success or shows a toast on failure.
	 */
	class DeleteScheduleTask extends AsyncTask<Integer, Object, Map> {

		LoadingDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(context);
			progressDialog.show();
		}

		@Override
		protected Map doInBackground(Integer... params) {
			Map<String, Object> map = null;
			String url = Applications.buildUrl(context
					.getString(R.string.url_myschedule_delete_daily_data));
			Map<String, Object> requestParams = new HashMap<String, Object>();
			Applications.instance.addCommonParams(requestParams);
			requestParams.put("uid", Applications.preferenceStore.get("uid"));
			// The list is read here on the background thread; the entry's id, not the row index,
			// is what the server receives as jid.
			int position = params[0];
			requestParams
					.put("jid", infoList.get(position).getId());
			ClientHttpRequestFactory factory = Applications
					.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(factory);
			restTemplate.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(
					new FormHttpMessageConverter());

			try {
				map = restTemplate.postForObject(url, requestParams, Map.class);
			} catch (RestClientException e) {
				;
			}

			// Returns null when the request throws RestClientException, which sends onPostExecute
			// to the network toast.
			return map;
		}

		@Override
		protected void onPostExecute(Map result) {
			progressDialog.dismiss();
			// A null result (request failed) leaves the row in place and shows a message.
			if (result != null) {
				if (result.get("return_code").toString().equals(
						"SUCCESS")) {
					// The row is removed only after the server reports SUCCESS, and
					// notifyDataSetChanged then redraws the list, shifting later rows up by one.
					infoList.remove(pendingDeletePosition);
					notifyDataSetChanged();
				} else {
					// The server's err_code_desc is shown as it arrives, and the list stays as it
					// was.
					Toast.makeText(context, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, context.getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public int getCount() {
		return infoList.size();
	}

	@Override
	public Object getItem(int position) {
		return infoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view is reused, and the title, date and delete listener are all set again on
		// each bind.
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.schedule_info_list_item, parent,
					false);
		}
		TextView content = (TextView) view
				.findViewById(R.id.schedule_info_item_content);
		content.setText(infoList.get(position).getTitle());

		ImageView deleteImg = (ImageView) view
				.findViewById(R.id.schedule_info_item_delete);
		// The listener captures this bind's position, so the confirmation dialog and the delete
		// act on the row that is on screen now.
		deleteImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onItemClick(v, position);
			}
		});

		TextView date = (TextView) view
				.findViewById(R.id.schedule_info_item_date);
		date.setText(infoList.get(position).getDate());

		return view;
	}

}
