/*
 * Loads a list of city entries from the server into a ListView and opens a position screen for a
 * tapped row. onCreateView first checks the network. Only when the network is available does it
 * attach an empty adapter, start MainImageLoadTask and wire the drawer and GPS views. The task
 * posts the common parameters, and on a SUCCESS reply loadImageList rebuilds imageModels, which
 * then backs a new adapter. onItemClick reads that same imageModels by position, so the rows shown
 * and the models read match. A failed or missing reply only shows a toast.
 */
package com.calnedor.services.news;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.MainImageListAdapter;
import com.calnedor.services.activity.LunchActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.MainImageListModel;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 列表 Fragment
 * 
 */

public class MainListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Set from LunchActivity's static field only in the online branch of onCreateView, and stays
	 * null otherwise.
	 */
	private DrawerLayout drawerLayout;
	private ListView mainListView;
	/**
	 * Replaced in onPostExecute rather than refilled, so the first, empty adapter never gets rows.
	 */
	private MainImageListAdapter adapter;
	/**
	 * Null until a SUCCESS reply is loaded. The first adapter has no rows, so onItemClick cannot
	 * run before this list exists.
	 */
	private List<MainImageListModel> imageModels;
	
	/**
	 * Rebuilds imageModels in the same order as the server rows, so a row's index equals its list
	 * position in onItemClick. dataList must not be null. An empty list gives an empty model list.
	 * The "aid" value stored as cityId is what onItemClick later passes on as "cid".
	 */
	private void loadImageList(List<Map> dataList) {

		this.imageModels = new ArrayList<MainImageListModel>();
		
		for (int i = 0; i < dataList.size(); i++) {
	        Map city = dataList.get(i);
	        
	        MainImageListModel imageModel = new MainImageListModel();
	        imageModel.setCityId((String) city.get("aid"));
	        imageModel.setTitle((String) city.get("name"));
	        imageModel.setEnglishName((String) city.get("nameEn"));
	        
	        imageModel.setCountryId((String) city.get("pid"));
	        imageModel.setCountryName((String) city.get("aname"));
	        imageModel.setImageUrl((String) city.get("url"));
	        
			this.imageModels.add(imageModel);
        }
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Applications.instance.addActivity(this.getActivity());	// 适配半透明状态栏
		
		View view = inflater.inflate(R.layout.fragment_main, container, false);

		// 适配标题栏结构
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.frag_title_layout);
		Applications.instance.setupTitleLayout(layout);
		
		// When offline, no listener is set on the list, drawer icon or GPS view and no load
		// starts, so this fragment's click handlers never run for this view.
		if (!Applications.isNetworkAvailable(this.getActivity())) {
			Toast.makeText(this.getActivity(), getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		} else {
			mainListView = (ListView) view.findViewById(R.id.first_list);
			//点击列表的某一项时执行操作
			adapter=new MainImageListAdapter(this.getActivity(), new ArrayList<MainImageListModel>());
	        mainListView.setAdapter(adapter);
	        mainListView.setOnItemClickListener(this);
			
			MainImageLoadTask task = new MainImageLoadTask();
			// execute is called with no arguments, and doInBackground does not read its params.
			task.execute();
			
			TextView tv = (TextView) view.findViewById(R.id.frag_drawer_icon);
			tv.setOnClickListener(this);
			drawerLayout = LunchActivity.drawerLayout;
			
			TextView gpsTextView = (TextView) view.findViewById(R.id.frag_gps);
			gpsTextView.setOnClickListener(this);
		}
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.frag_drawer_icon:
				drawerLayout.openDrawer(Gravity.START);	// 开启抽屉菜单

				break;
				
			case R.id.frag_gps:
				// 显示定位服务错误提示
				Dialog dialog = new Dialog(this.getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.custom_dialog);
				// With cancelable false, the back key and outside taps leave the dialog open, so
				// only the OK button's listener dismisses it.
				dialog.setCancelable(false);
				
				TextView streamText = (TextView) dialog.findViewById(R.id.custom_dlg_txt);
				streamText.setText(this.getString(R.string.position_service_error));
			
				Button btn = (Button) dialog.findViewById(R.id.agree_btn_ok);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				// 显示对话框
				dialog.show();
				
				
				break;
		}
	}
	
	@SuppressWarnings("rawtypes")
	class MainImageLoadTask extends AsyncTask<Integer, Integer, Map> {
		/**
		 * Shown in onPreExecute on the UI thread and dismissed first in onPostExecute, before the
		 * activity check, so it closes even when the fragment has been left.
		 */
		LoadingDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MainListFragment.this.getActivity());
			progressDialog.show();
		}

		@Override
		protected Map doInBackground(Integer... params) {
			// The endpoint path comes from a string resource, and Applications.buildUrl turns it
			// into the request URL. vars receives the shared request parameters and is posted as
			// the body.
			String restUrl = Applications.buildUrl(MainListFragment.this.getString(R.string.main_Image_list_get_data));
			Map<String, String> vars = new HashMap<String, String>();
			Applications.instance.addCommonParams(vars);
			
			ClientHttpRequestFactory httpFactory = Applications.createRequestFactory();
			
			RestTemplate restTemplate = new RestTemplate(httpFactory);
			// The JSON converter lets the reply be read as a Map. Because Map.class gives raw
			// nested values, onPostExecute casts "data" to a list of maps.
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Map resultMap = null;
			// A RestClientException leaves resultMap null, and onPostExecute then shows no rows
			// and a network message.
			try {
				resultMap = restTemplate.postForObject(restUrl, vars, Map.class);
			} catch (RestClientException e) {
				
			}
			return resultMap;
		}

		@Override
		protected void onPostExecute(Map result) {
			progressDialog.dismiss();
			// A fragment left while the task ran has no activity to show the reply in.
			if (getActivity() == null)
				return;
			if (result != null) {
				// Only the exact string SUCCESS counts as success. Any other code shows the
				// server's err_code_desc text as a short toast.
				if (result.get("return_code").toString().equals("SUCCESS")) {
					@SuppressWarnings({ "unchecked", "unused" })
					List<Map> dataList = (List<Map>) result.get("data");

					/*
					 * 业务处理
					 */
					loadImageList(dataList);
					// A new adapter is set rather than the old one updated, so each run of the
					// task shows exactly the freshly built imageModels.
					adapter = new MainImageListAdapter(MainListFragment.this.getActivity(), imageModels);
			        mainListView.setAdapter(adapter);
					
				} else {
					Toast.makeText(MainListFragment.this.getActivity(),  (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(MainListFragment.this.getActivity(), MainListFragment.this.getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		Bundle bd = new Bundle();
		PositionFragment fragment=new PositionFragment();
		
		// Passes the row's "aid" value, stored as cityId, under the key "cid". The replace
		// targets the same container the tabs use in MainTabFragment. It adds no back stack entry
		// and leaves the tab colours unchanged.
		bd.putString("cid", this.imageModels.get(position).getCityId());
		fragment.setArguments(bd);
		
		getFragmentManager().beginTransaction().replace(R.id.contents, fragment).commit();
	}

}
