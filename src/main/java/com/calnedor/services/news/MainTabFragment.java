/*
 * Hosts four tab buttons and swaps one of four fragments into the R.id.contents container.
 * onCreateView reads optional arguments. A positive "noti" or a true "item" opens the news tab and
 * forwards the notification id and title; otherwise the list tab opens. The four fragment
 * instances are created on each view build and reused by every tab click, and each switch is a
 * replace without a back stack entry. The selected tab gets the sch_booking_item_4 colour and the
 * other three get blue_background, set by hand in each branch.
 */
package com.calnedor.services.news;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;

/**
 * Fragment tab
 * 
 *
 */
public class MainTabFragment extends Fragment implements View.OnClickListener {
	private Button tab1Button;
	private Button tab2Button;
	private Button tab3Button;
	private Button tab4Button;
	/**
	 * notificationId and showItem stay 0 and false when no arguments were passed, and with both at
	 * those values the list tab opens first.
	 */
	private int notificationId;
	private boolean showItem;
	/**
	 * Forwarded to NewsFragment as "title" only on the news path, and is null if the argument is
	 * missing.
	 */
	private String title;
	
	private MainListFragment mainFragment;
	private EuropMainFragment europFragment;
	private PositionFragment positionFragment;
	private NewsFragment newsFragment;
	
	/**
	 * Uses the activity's fragment manager, so tab content shares R.id.contents with the replace
	 * done in MainListFragment.onItemClick. No back stack entry is added, so Back does not return
	 * to the previous tab.
	 */
	private void switchFragment(Fragment windowFragment) {
		FragmentTransaction ft = this.getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.contents, windowFragment);
        ft.commit();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Applications.instance.addActivity(this.getActivity());	// 适配半透明状态栏
		
		View view = inflater.inflate(R.layout.fragment_main_tab, container, false);

		Bundle bundle = this.getArguments();
		if (bundle != null) {	
			this.notificationId = bundle.getInt("noti",0);
			this.showItem = bundle.getBoolean("item", false);
			this.title = bundle.getString("title");
		}
		
		tab1Button = (Button) view.findViewById(R.id.main_tab1);
		tab1Button.setOnClickListener(this);
		
		tab2Button = (Button) view.findViewById(R.id.main_tab2);
		tab2Button.setOnClickListener(this);
		
		tab3Button = (Button) view.findViewById(R.id.main_tab3);
		tab3Button.setOnClickListener(this);
		
		tab4Button = (Button) view.findViewById(R.id.main_tab4);
		tab4Button.setOnClickListener(this);
		
		// A tab click re-adds the same instance after a replace removed it, and the instance then
		// builds its view again. The list tab therefore runs its load again each time it is shown.
		mainFragment = new MainListFragment();
		europFragment = new EuropMainFragment();
		positionFragment = new PositionFragment();
		newsFragment = new NewsFragment();
		
		FragmentTransaction ft = this.getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.contents, mainFragment,"main");
        ft.add(R.id.contents, europFragment,"europ");
        ft.add(R.id.contents, positionFragment,"position");
        ft.add(R.id.contents, newsFragment,"news");
		// For example, noti=5 or item=true selects the news tab. noti=0 with item=false, no
		// arguments, or a negative noti selects the list tab.
		if (notificationId > 0 || showItem){
			Bundle bd = new Bundle();
			
			bd.putInt("noti", notificationId);
			bd.putString("title", title);
			// Arguments must be set before the fragment is added, so they come before the replace.
			// Only the id and title are forwarded, not "item".
			newsFragment.setArguments(bd);
			switchFragment(newsFragment);
			
			tab1Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			tab2Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			tab3Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			tab4Button.setBackgroundColor(this.getResources().getColor(R.color.sch_booking_item_4));
		}
		else{
			switchFragment(mainFragment);
			
			tab1Button.setBackgroundColor(this.getResources().getColor(R.color.sch_booking_item_4));
			tab2Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			tab3Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			tab4Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
		}
        
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onClick(View v) {
		// Each case replaces the content and repaints all four buttons, so after any click exactly
		// one button carries the selected colour.
		switch (v.getId()) {
		case R.id.main_tab1:
			switchFragment(mainFragment);
			
			tab1Button.setBackgroundColor(this.getResources().getColor(R.color.sch_booking_item_4));
			tab2Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			tab3Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			tab4Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			break;
		case R.id.main_tab2:
			switchFragment(europFragment);
			
			tab1Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			tab2Button.setBackgroundColor(this.getResources().getColor(R.color.sch_booking_item_4));
			tab3Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			tab4Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			break;
		case R.id.main_tab3:
			switchFragment(positionFragment);
			
			tab1Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			tab2Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			tab3Button.setBackgroundColor(this.getResources().getColor(R.color.sch_booking_item_4));
			tab4Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			break;
		case R.id.main_tab4:
			switchFragment(newsFragment);
			
			tab1Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			tab2Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			tab3Button.setBackgroundColor(this.getResources().getColor(R.color.blue_background));
			tab4Button.setBackgroundColor(this.getResources().getColor(R.color.sch_booking_item_4));
			break;
		}
	}

}
