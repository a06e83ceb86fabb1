/*
 * Shows nine image tiles and a drawer icon, and turns each tap into navigation. onCreateView
 * inflates the layout, passes the title bar to Applications.setupTitleLayout, and registers this
 * fragment as the one click listener for all ten views, so onClick tells them apart by view id.
 * Four tiles open EuropMainListActivity and differ only in the number each first stores under
 * "cat" in Applications.preferenceStore. The other five open their own activities. Every tile
 * start uses the same left slide animation pair.
 */
package com.calnedor.services.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.LunchActivity;
import com.calnedor.services.activity.europ.EuropCityActivity;
import com.calnedor.services.activity.europ.EuropDriverScopeActivity;
import com.calnedor.services.activity.europ.EuropMainListActivity;
import com.calnedor.services.activity.europ.EuropShuttleActivity;
import com.calnedor.services.activity.europ.EuropTotalBookingActivity;
import com.calnedor.services.activity.europ.Yuyue_DaiActivity;
import com.calnedor.services.apps.Applications;

public class EuropMainFragment extends Fragment implements View.OnClickListener {

	/**
	 * Copied from the static LunchActivity.drawerLayout when the view is built. The drawer icon
	 * click calls openDrawer on it, so the activity's drawer must already be set before this view
	 * is created.
	 */
	private DrawerLayout drawerLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Applications.instance.addActivity(this.getActivity());	// 适配半透明状态栏
		View view = inflater.inflate(R.layout.activity_europ_main, container, false);
		
		// 适配标题栏结构
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.europ_main_title_layout);
		Applications.instance.setupTitleLayout(layout);
		
		ImageView intro1 = (ImageView) view.findViewById(R.id.europ_main_intro_1);
		intro1.setOnClickListener(this);
		ImageView intro2 = (ImageView) view.findViewById(R.id.europ_main_intro_2);
		intro2.setOnClickListener(this);
		ImageView intro3 = (ImageView) view.findViewById(R.id.europ_main_intro_3);
		intro3.setOnClickListener(this);
		ImageView intro4 = (ImageView) view.findViewById(R.id.europ_main_intro_4);
		intro4.setOnClickListener(this);
		ImageView intro5 = (ImageView) view.findViewById(R.id.europ_main_intro_5);
		intro5.setOnClickListener(this);
		ImageView intro6 = (ImageView) view.findViewById(R.id.europ_main_intro_6);
		intro6.setOnClickListener(this);
		ImageView intro7 = (ImageView) view.findViewById(R.id.europ_main_intro_7);
		intro7.setOnClickListener(this);
		ImageView intro8 = (ImageView) view.findViewById(R.id.europ_main_intro_8);
		intro8.setOnClickListener(this);
		ImageView intro9 = (ImageView) view.findViewById(R.id.europ_main_intro_9);
		intro9.setOnClickListener(this);
		
		TextView tv = (TextView) view.findViewById(R.id.europ_main_drawer_icon);
		tv.setOnClickListener(this);
		// Read here rather than in onClick, so a later change to LunchActivity.drawerLayout is
		// only picked up when the view is built again.
		drawerLayout = LunchActivity.drawerLayout;

		return view;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Each case builds an explicit Intent with the hosting activity as context. The ids
		// handled are exactly the ten registered in onCreateView, and any other id does nothing.
		switch (v.getId()) {
			case R.id.europ_main_drawer_icon:
				drawerLayout.openDrawer(Gravity.START);	// 开启抽屉菜单
				
				break;
			case R.id.europ_main_intro_1:				
				// 接机（介绍）	
				intent = new Intent(getActivity(), EuropMainListActivity.class);
				// The category number is written before startActivity, so the list activity is
				// started after the value is set. Per the case comments, pickup uses 300, drop-off
				// 100, charter 200 and tour 400.
				Applications.preferenceStore.put("cat", 300);			// 接机
				startActivity(intent);
				// overridePendingTransition is called right after startActivity, which is when it
				// applies to the transition just requested. The same pair is used for all nine
				// tiles.
				getActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				break;
				
			case R.id.europ_main_intro_2:				
				// 呼叫代驾
				intent = new Intent(getActivity(), Yuyue_DaiActivity.class);	
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				break;
				
			case R.id.europ_main_intro_3:
				// 市内交通（介绍）
				intent = new Intent(getActivity(), EuropCityActivity.class);	
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				break;
				
			case R.id.europ_main_intro_4:
				// 司机派工范围（介绍）
				intent = new Intent(getActivity(), EuropDriverScopeActivity.class);	
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				break;
				
			case R.id.europ_main_intro_5:
				// 综合定时预订
				intent = new Intent(getActivity(), EuropTotalBookingActivity.class);	
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				break;
				
			case R.id.europ_main_intro_6:
				// 穿梭巴士
				intent = new Intent(getActivity(), EuropShuttleActivity.class);	
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				break;
				
			case R.id.europ_main_intro_7:
				// 送机（介绍）
				intent = new Intent(getActivity(), EuropMainListActivity.class);
				// This is the same target activity as tile 1, and only the stored number tells the
				// two apart.
				Applications.preferenceStore.put("cat", 100);			// 送机
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				break;
				
			case R.id.europ_main_intro_8:
				// 包车（介绍）
				intent = new Intent(getActivity(), EuropMainListActivity.class);
				Applications.preferenceStore.put("cat", 200);			// 包车
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				break;
				
			case R.id.europ_main_intro_9:
				// 旅游（介绍）
				intent = new Intent(getActivity(), EuropMainListActivity.class);
				// Tile 9 stores 400, the fourth value sent to the shared list activity.
				Applications.preferenceStore.put("cat", 400);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				break;
		}
	}

}
