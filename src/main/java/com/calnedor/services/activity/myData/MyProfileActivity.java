/*
 * Shows the signed-in user's profile header and a seven-row menu, where each row opens another
 * screen. onCreate builds the menu from a string array. Only when the network is reachable does it
 * wire the list, avatar and text views and fill them through loadUserInfo. onResume calls
 * loadUserInfo again each time the screen returns to the foreground. The user record is read from
 * Applications.preferenceStore under "usermodel" and kept in the user field, which the avatar
 * click later reads. onItemClick finds a tapped row's target by comparing the row title with
 * menuTitles, so both must be built from the same array in the same order.
 */
package com.calnedor.services.activity.myData;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.ItemListAdapter;
import com.calnedor.services.activity.register.AlbumUploadActivity;
import com.calnedor.services.activity.register.MainInfoActivity;
import com.calnedor.services.activity.roleCategory.MainCatListActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.UserModel;
import com.calnedor.services.model.MenuItem;
import com.calnedor.services.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MyProfileActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private ListView profileList;
    private ImageView avatarView;
    private TextView nameView, englishNameView, numberView;
    /**
     * Titles from R.array.my_profile_list_data. onItemClick compares row titles against these to
     * pick the target screen.
     */
    private String[] menuTitles;
    /**
     * Rows shown in profileList, in the order initMenu adds them, so a list position indexes this
     * list directly.
     */
    private List<MenuItem> menuItems;
    /**
     * Set on each loadUserInfo call to whatever the store holds, which may be null.
     */
    private UserModel user;

    /**
     * Pairs titles 0 to 6 with icons my_profile1 to my_profile7 in order. The array resource needs
     * at least seven entries, or indexing throws ArrayIndexOutOfBoundsException.
     */
    private void initMenu()
    {
        menuTitles = getResources().getStringArray(R.array.my_profile_list_data);
        menuItems = new ArrayList<MenuItem>();
        menuItems.add(new MenuItem(menuTitles[0], R.mipmap.my_profile1));
        menuItems.add(new MenuItem(menuTitles[1], R.mipmap.my_profile2));
        menuItems.add(new MenuItem(menuTitles[2], R.mipmap.my_profile3));
        menuItems.add(new MenuItem(menuTitles[3], R.mipmap.my_profile4));
        menuItems.add(new MenuItem(menuTitles[4], R.mipmap.my_profile5));
        menuItems.add(new MenuItem(menuTitles[5], R.mipmap.my_profile6));
        menuItems.add(new MenuItem(menuTitles[6], R.mipmap.my_profile7));
    }

    private void loadUserInfo()
    {
        // The user is reread from the store on every call rather than kept from the last call, so
        // a call from onResume shows the store's current value.
        user = (UserModel)Applications.preferenceStore.get("usermodel");
        // Views are only set up when the network was available in onCreate
        if(user != null && nameView != null)
        {
            String email = user.getEmail();
            // The email value is parsed as the avatar image URI. A null or empty value skips
            // loading and leaves the image view as it was. Picasso shows add_img if the load fails
            // and passes a loaded image through CircleTransform.
            if(email != null && !email.isEmpty())
            {
                Uri headPicUri = Uri.parse(email);
                Picasso.with(MyProfileActivity.this)
                        .load(headPicUri)
                        .error(R.mipmap.add_img)
                        .transform(new CircleTransform())
                        .into(avatarView);

            }
            nameView.setText(user.getNickname());
            englishNameView.setText(user.getPhone());
            // A region of "--" hides the number view, and any other value is shown in it.
            // getRegion must not return null here, since equals is called on it.
            if(!user.getRegion().equals("--"))
            {
                numberView.setVisibility(View.VISIBLE);
                numberView.setText(user.getRegion());
            }
            else
            {
                numberView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.my_profile_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;

            // The avatar sends the stored "region" and the user's address under the key "phone",
            // so the user field must be non-null when this branch runs.
            case R.id.my_profile_image:
                Intent intent = new Intent(MyProfileActivity.this, MainInfoActivity.class);
                intent.putExtra("region", (String)Applications.preferenceStore.get("region"));
                intent.putExtra("phone", user.getAddress());
                startActivity(intent);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(MyProfileActivity.this);
        // requestWindowFeature has to run before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_profile);

        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.may_profile_title_layout);
        Applications.instance.setupTitleLayout(titleLayout);

        // initMenu runs regardless of network state. When offline, only the toast and the back
        // button become active.
        initMenu();
        if(!Applications.isNetworkAvailable(MyProfileActivity.this))
        {
            Toast.makeText(MyProfileActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        }
        else
        {
            profileList = (ListView)findViewById(R.id.my_profile_list);
            profileList.setAdapter(new ItemListAdapter(this, menuItems, R.layout.my_profile_list_item));
            profileList.setOnItemClickListener(this);
            avatarView = (ImageView)findViewById(R.id.my_profile_image);
            avatarView.setOnClickListener(this);
            nameView = (TextView)findViewById(R.id.my_profile_name);
            englishNameView = (TextView)findViewById(R.id.my_profile_en_name);
            numberView = (TextView)findViewById(R.id.my_profile_number);
            loadUserInfo();
        }
        // The back button is wired in both branches, so the screen can be left even when offline.
        ImageView backView = (ImageView)findViewById(R.id.my_profile_back);
        backView.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        MenuItem item = menuItems.get(position);
        Intent goIntent = null;
        // Titles are compared instead of positions. If two titles in the array were equal, the
        // earliest matching branch would win for both rows.
        if(item.getTitle().equals(menuTitles[0]))
        {
            // Sets the shared Applications.loginTarget to 15 before the album upload screen opens.
            Applications.loginTarget = 15;
            goIntent = new Intent(MyProfileActivity.this, AlbumUploadActivity.class);
            goIntent.putExtra("scc", true);
            goIntent.putExtra("cat", 0);
        }
        else if(item.getTitle().equals(menuTitles[1]))
        {
            goIntent = new Intent(MyProfileActivity.this, MainInfoActivity.class);
        }
        else if(item.getTitle().equals(menuTitles[2]))
        {
            goIntent = new Intent(MyProfileActivity.this, MainCatListActivity.class);
            goIntent.putExtra("info", "no");
        }
        else if(item.getTitle().equals(menuTitles[3]))
        {
            goIntent = new Intent(MyProfileActivity.this, AlipayUserActivity.class);
        }
        else if(item.getTitle().equals(menuTitles[4]))
        {
            goIntent = new Intent(MyProfileActivity.this, MyCardPackageActivity.class);
            goIntent.putExtra("flag", true);
        }
        else if(item.getTitle().equals(menuTitles[5]))
        {
            goIntent = new Intent(MyProfileActivity.this, MyBillActivity.class);
        }
        else if(item.getTitle().equals(menuTitles[6]))
        {
            goIntent = new Intent(MyProfileActivity.this, MyTimeScheduleActivity.class);
        }
        // Each target screen slides in from the left, the reverse of the right-side animation used
        // when this screen closes.
        startActivity(goIntent);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    @Override
    protected void onResume()
    {
        // Also runs right after onCreate, so on first display loadUserInfo is called twice.
        super.onResume();
        loadUserInfo();
    }
}
