/*
 * Runs the main drawer screen: a content area in frame_container that always holds a fresh
 * MainTabFragment, and a left drawer with a profile header and a menu list. onCreate wires the
 * views, shows content (opened from a notification or plain) and builds the menu; onResume
 * consumes a notification left pending in Applications statics and rebuilds the menu. Menu entries
 * open screens when a user is stored in preferenceStore, and otherwise open RegisterActivity with
 * Applications.loginTarget set. The logout dialog's OK button clears the stored user and keeps the
 * last login details in Applications. The static drawerLayout must be set before showContent runs.
 */
package com.calnedor.services.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.adapter.ItemListAdapter;
import com.calnedor.services.activity.myBooking.MyBookingListActivity;
import com.calnedor.services.activity.myData.MyProfileActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleListActivity;
import com.calnedor.services.activity.myTask.MyTaskActivity;
import com.calnedor.services.activity.register.MainInfoActivity;
import com.calnedor.services.activity.register.RegisterActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.apps.NotificationService;
import com.calnedor.services.news.MainTabFragment;
import com.calnedor.services.news.PositionFragment;
import com.calnedor.services.model.UserModel;
import com.calnedor.services.model.MenuItem;
import com.calnedor.services.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LunchActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageView profileImage;
    private TextView drawerName, drawerEnName, drawerNumber;
    private ListView menuList;
    private int notificationType;
    private String notificationTitle;
    private UserModel user;

    private Dialog logoutDialog;

    private String[] menuTitles;
    /**
     * Paired by index with the titles from R.array.main_list_data; setupMenu reads menuIcons[i]
     * for each title, so there must be at least as many icons as titles.
     */
    private Integer[] menuIcons = { R.mipmap.main_list_img1, R.mipmap.main_list_img2, R.mipmap.main_list_img3, R.mipmap.main_list_img4, R.mipmap.main_list_img5, R.mipmap.main_list_img6 };
    private List<MenuItem> menuItems;
    private ItemListAdapter menuAdapter;
    /**
     * Static and assigned in onCreate; showContent closes it on every call that is not deferred,
     * so it must be set before the first showContent.
     */
    public static DrawerLayout drawerLayout;
    /**
     * Set to the most recently created instance in onCreate.
     */
    public static Activity currentActivity;

    /**
     * Rebuilt on every onCreate and onResume, so the header and menu pick up a login or logout
     * done on another screen.
     */
    private void setupMenu() {
        menuTitles = getResources().getStringArray(R.array.main_list_data);

        menuItems = new ArrayList<MenuItem>();
        for(int i = 0;i < menuTitles.length;i ++) {
            menuItems.add(new MenuItem(menuTitles[i], menuIcons[i]));
        }

        // A null user means logged out, and the header keeps the placeholder image from onCreate.
        user = (UserModel) Applications.preferenceStore.get("usermodel");
        if (user != null) {
            String imgUrl = user.getEmail();

            // Only a non-empty string replaces the placeholder; if Picasso fails to load it,
            // add_img is shown instead.
            if (imgUrl != null && !imgUrl.isEmpty()) {
                Uri uri=Uri.parse(imgUrl);
                Picasso.with(this)
                        .load(uri)
                        .error(R.mipmap.add_img)
                        .transform(new CircleTransform())
                        .into(profileImage);
            }

            drawerName.setText(user.getNickname());
            drawerEnName.setText(user.getPhone());
            // The value "--" hides the number view; any other region is shown.
            if (!user.getRegion().equals("--")) {
                drawerNumber.setVisibility(View.VISIBLE);

                drawerNumber.setText(user.getRegion());
            } else
                drawerNumber.setVisibility(View.GONE);
        } else {
            if (menuItems.size() == 7)
                menuItems.remove(6);
        }

        menuAdapter = new ItemListAdapter(this, menuItems, R.layout.lunch_left_list_item);
        menuList.setAdapter(menuAdapter);
    }

    /**
     * flag goes into the "item" argument and notiType into "noti"; each call builds a new
     * MainTabFragment and replaces the current one.
     */
    public void showContent(boolean flag, int notiType, String notiTitle) {
        // Behind another screen or in the background the content stays pending for onResume,
        // which shows it; a notification shown here is no longer pending.
        if (getSupportFragmentManager().isStateSaved()) {
            Applications.notificationType = notiType;
            Applications.notificationTitle = notiTitle;
            return;
        }
        // Only positive types are notifications; 0 means plain content.
        if (notiType > 0) Applications.hasPendingNotification = false;
        drawerLayout.closeDrawer(Gravity.LEFT);

        Bundle newArgs = new Bundle();
        newArgs.putInt("noti", notiType);
        newArgs.putBoolean("item", flag);
        // The title is passed only above 5: type 7 sends it, type 3 does not.
        if (notiType > 5)
            newArgs.putString("title", notiTitle);

        Fragment fragment = new MainTabFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragment.setArguments(newArgs);
        transaction.replace(R.id.frame_container, fragment);
        // The commit runs later on the main thread; onResume forces it at once with
        // executePendingTransactions.
        transaction.commit();
    }

    // Results are handed to the framework, which delivers them to the requesting fragment
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Handles the drawer's profile image and both buttons of the logout dialog, which route
        // their clicks here.
        switch (view.getId()) {
            case R.id.profile_image:
                if (user != null) {
                    Intent intent = new Intent(this, MainInfoActivity.class);
                    // The intent carries the stored region, and user.getAddress() under the key
                    // "phone".
                    String region = (String) Applications.preferenceStore.get("region");
                    intent.putExtra("region", region);
                    intent.putExtra("phone", user.getAddress());
                    startActivity(intent);
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                }
                break;
            case R.id.logout_ok_btn:
                Applications.restartDisabled = true;
                drawerLayout.closeDrawer(Gravity.LEFT);

                // The notification service is stopped before the stored user is cleared below.
                stopService(new Intent(this, NotificationService.class));

                // This local copy from preferenceStore shadows the field; the avatar line below
                // reads the field through this.user.
                UserModel user = (UserModel) Applications.preferenceStore.get("usermodel");

                String address = user.getAddress();

                // Stored as "region-phone"
                String[] arraySplit = address.split("-");

                // For an address "82-5551234", lastRegion becomes "82" and lastPhone "5551234".
                Applications.lastPhone = arraySplit[1];
                Applications.lastRegion = arraySplit[0];
                Applications.lastAvatarUrl = this.user.getAvatarUrl();
                Applications.lastSignature = user.getSignature();

                // With usermodel cleared, setupMenu and onItemClick treat the app as logged out.
                Applications.preferenceStore.put("usermodel", null);
                Applications.preferenceStore.put("uid", null);
                // loginTarget is zeroed here and then set to 15 just before RegisterActivity
                // starts, so 15 is the value that stays.
                Applications.sessionCount = 0;Applications.sessionIndex = 0;Applications.loginTarget = 0;
                logoutDialog.dismiss();

                Intent intent = new Intent(this, RegisterActivity.class);
                Applications.loginTarget = 15;
                startActivity(intent);

                // Finishing keeps the logged-in drawer off the back stack behind the register
                // screen.
                finish();

                break;
            case R.id.logout_cancel_btn:
                logoutDialog.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the shared Applications instance.
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_lunch);

        // Stays true until onDestroy resets it.
        Applications.mainActivityRunning = true;
        currentActivity = this;

        // Both come from the launching intent; the type is 0 when the extra is absent.
        notificationType = getIntent().getIntExtra("noti", 0);
        notificationTitle = getIntent().getStringExtra("title");
        menuList = (ListView) findViewById(R.id.main_list);
        menuList.setOnItemClickListener(this);
        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // Opened from a notification: that notification is cancelled, noti_count cleared, and
        // content shown with flag true.
        if (notificationType > 0) {
            Applications.instance.cancelNotification(this, notificationType);
            Applications.preferenceStore.put("noti_count", null);
            showContent(true, notificationType, notificationTitle);
        } else {
            showContent(false, notificationType, notificationTitle);
        }

        // The header views are found only after showContent, which does not use them; setupMenu
        // may replace this placeholder with the user's image.
        profileImage = (ImageView) findViewById(R.id.profile_image);
        Picasso.with(this)
                .load(R.mipmap.add_img)
                .transform(new CircleTransform())
                .into(profileImage);
        profileImage.setOnClickListener(this);
        drawerName = (TextView) findViewById(R.id.main_draw_name);
        drawerEnName = (TextView) findViewById(R.id.main_draw_en_name);
        drawerNumber = (TextView) findViewById(R.id.main_draw_number);

        setupMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Applications.mainActivityRunning = false;
        Log.e("launch destroy", "destroy");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The item is looked up by position, but the action is chosen by comparing its title with
        // menuTitles, so order in the string array decides each entry's role.
        MenuItem menuItem = menuItems.get(i);

        Intent intent;
        UserModel user1 = (UserModel) Applications.preferenceStore.get("usermodel");

        // Each of the first five entries opens its screen when logged in, or RegisterActivity with
        // loginTarget equal to its position plus one; for example, the third entry while logged
        // out sets loginTarget to 3.
        if (menuItem.getTitle().equals(menuTitles[0])) {
            if (user1 != null) {
                intent = new Intent(this, MyProfileActivity.class);
            }
            else {
                Applications.loginTarget = 1;
                intent = new Intent(this, RegisterActivity.class);
            }

            startActivity(intent);
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else if (menuItem.getTitle().equals(menuTitles[1])) {
            if (user1 != null) {
                intent = new Intent(this, MyBookingListActivity.class);
            }
            else {
                Applications.loginTarget = 2;
                intent = new Intent(this, RegisterActivity.class);
            }

            startActivity(intent);
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else if (menuItem.getTitle().equals(menuTitles[2])) {
            if (user1 != null) {
                intent = new Intent(this, MyTaskActivity.class);
            }
            else {
                Applications.loginTarget = 3;
                intent = new Intent(this, RegisterActivity.class);
            }

            startActivity(intent);
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else if (menuItem.getTitle().equals(menuTitles[3])) {
            if (user1 != null) {
                intent = new Intent(this, MyScheduleListActivity.class);
                intent.putExtra("booking", false);
            }
            else {
                Applications.loginTarget = 4;
                intent = new Intent(this, RegisterActivity.class);
            }

            startActivity(intent);
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else if (menuItem.getTitle().equals(menuTitles[4])) {
            // The fifth entry reloads the main content with the notification type and title held
            // by this activity, from the launch intent or the last pending notification.
            if (user1 != null) {
                showContent(true, notificationType, notificationTitle);
            }
            else {
                Applications.loginTarget = 5;
                intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            }
        } else if (menuItem.getTitle().equals(menuTitles[5])) {
            // The sixth entry acts only when logged in; logged out, the click does nothing.
            if (user1 != null) {
                logoutDialog = new Dialog(this);
                WindowManager.LayoutParams lp = logoutDialog.getWindow().getAttributes();
                // The dialog sits at the bottom at full width, and since it cannot be cancelled it
                // closes only through its two buttons.
                lp.gravity= Gravity.BOTTOM;
                lp.width= WindowManager.LayoutParams.MATCH_PARENT;
                lp.x=0;
                logoutDialog.getWindow().setAttributes(lp);
                logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                logoutDialog.setContentView(R.layout.custom_logout_dlg);
                logoutDialog.setCancelable(false);
                Button okBtn = (Button) logoutDialog.findViewById(R.id.logout_ok_btn);
                okBtn.setOnClickListener(this);
                Button cancelBtn = (Button) logoutDialog.findViewById(R.id.logout_cancel_btn);
                cancelBtn.setOnClickListener(this);
                logoutDialog.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Open a pending notification, if one was recorded
        if (Applications.notificationType > 0 && Applications.hasPendingNotification) {
            // Both the flag and a positive type are required, and both are reset so a pending
            // notification opens only once.
            Applications.hasPendingNotification = false;
            notificationType = Applications.notificationType;
            // A null or empty stored title becomes "".
            if (Applications.notificationTitle != null && !Applications.notificationTitle.isEmpty())
                notificationTitle = Applications.notificationTitle;
            else
                notificationTitle = "";

            Applications.notificationType = 0;

            // Mirrors onCreate's notification path: cancel it, clear noti_count, then show content
            // with flag true.
            Applications.instance.cancelNotification(this, notificationType);
            Applications.preferenceStore.put("noti_count", null);
            showContent(true, notificationType, notificationTitle);
            // Replaced now, before the old tabs resume and reload for nothing.
            getSupportFragmentManager().executePendingTransactions();
        }

        // Refreshes the drawer on every resume, including after login or logout elsewhere.
        setupMenu();
    }
}
