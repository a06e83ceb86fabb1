/*
 * Lets the user type or pick a search key for the current category, keeps a recent-search list per
 * category in the preference store, and opens EuropSearchResultActivity with that key. The number
 * under "cat" selects one of four stored lists (search_shop, search_rest, search_museum,
 * search_ticket) plus title and hint text; other values get an empty list that is never stored.
 * Searching, clearing and picking recent entries all work on the one list held in recentSearches.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.RecentSearchAdapter;
import com.calnedor.services.apps.Applications;

import java.util.ArrayList;
import java.util.List;

public class EuropSearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private int category;
    private ListView recentList;
    private EditText searchInput;
    private List<String> recentSearches;
    /**
     * Set to the most recently created search screen in onCreate.
     */
    public static Activity instance;

    @Override
    public void onClick(View v) {
        boolean dup = false;
        switch (v.getId()) {
            case R.id.list_search_back:
                this.finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.search_cancel:
                searchInput.setText("");
                break;
            case R.id.search_recent_delete:
                // Clearing stores a new empty list under the category's key rather than emptying
                // the old one, and gives the list view a new adapter on it; for other categories
                // nothing is stored.
                recentSearches = new ArrayList<>();
                switch (category) {
                    case 100:
                        Applications.preferenceStore.put("search_shop", recentSearches);
                        break;
                    case 200:
                        Applications.preferenceStore.put("search_rest", recentSearches);
                        break;
                    case 300:
                        Applications.preferenceStore.put("search_museum", recentSearches);
                        break;
                    case 400:
                        Applications.preferenceStore.put("search_ticket", recentSearches);
                        break;
                }
                recentList.setAdapter(new RecentSearchAdapter(this, R.layout.textview, recentSearches));
                break;
            case R.id.search_btn:
                // An empty key toasts the category's hint and stays on this screen; categories
                // outside the four get no message.
                String key = searchInput.getText().toString();
                if (key == null || key.isEmpty()) {
                    if (category == 100) {
                        Toast.makeText(EuropSearchActivity.this, getString(R.string.search_title_shop_hint), Toast.LENGTH_LONG).show();
                    } else if (category == 300) {
                        Toast.makeText(EuropSearchActivity.this, getString(R.string.search_title_museum_hint), Toast.LENGTH_LONG).show();
                    } else if (category == 200) {
                        Toast.makeText(EuropSearchActivity.this, getString(R.string.search_title_rest_hint), Toast.LENGTH_LONG).show();
                    } else if (category == 400) {
                        Toast.makeText(EuropSearchActivity.this, getString(R.string.search_title_ticket_hint), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Keys match only when exactly equal, so "Paris" and "paris " are kept as two
                // entries; a repeated key is neither moved nor stored again.
                for (int i = 0; i < recentSearches.size(); i++) {
                    if (recentSearches.get(i).equals(key)) {
                        dup = true;
                        break;
                    }
                }

                if (!dup) {
                    // New keys are appended with no limit on length, and the whole list is put
                    // back under the category's key.
                    recentSearches.add(key);
                    switch (category) {
                        case 100:
                            Applications.preferenceStore.put("search_shop", recentSearches);
                            break;
                        case 200:
                            Applications.preferenceStore.put("search_rest", recentSearches);
                            break;
                        case 300:
                            Applications.preferenceStore.put("search_museum", recentSearches);
                            break;
                        case 400:
                            Applications.preferenceStore.put("search_ticket", recentSearches);
                            break;
                    }
                }

                Intent intent = new Intent(this, EuropSearchResultActivity.class);
                intent.putExtra("key", key);
                Applications.searchType = 3;
                startActivity(intent);
                // Finishing here removes the search screen from the stack, so going back from the
                // results skips it.
                finish();
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_europ_search);
        instance = this;
        LinearLayout layout = (LinearLayout) findViewById(R.id.list_search_title_layout);
        Applications.instance.setupTitleLayout(layout);

        // Unboxing throws a NullPointerException if no "cat" entry is stored.
        category = (Integer) Applications.preferenceStore.get("cat");

        // When offline only the back button is set up; searchInput, recentList and recentSearches
        // stay null, and onPause does not use them.
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(EuropSearchActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            TextView titleText = (TextView) findViewById(R.id.list_search_title);
            searchInput = (EditText) findViewById(R.id.search_txt);
            switch (category) {
                case 100:
                    recentSearches = (List<String>) Applications.preferenceStore.get("search_shop");
                    // A stored but empty list is swapped for a new one, which is written back only
                    // once a key is added or the list is cleared.
                    if (recentSearches == null || recentSearches.isEmpty()) {
                        recentSearches = new ArrayList<>();
                    }
                    titleText.setText(getString(R.string.search_title_shop));
                    searchInput.setHint(getString(R.string.search_title_shop_hint));
                    break;
                case 200:
                    recentSearches = (List<String>) Applications.preferenceStore.get("search_rest");
                    if (recentSearches == null || recentSearches.isEmpty()) {
                        recentSearches = new ArrayList<>();
                    }
                    titleText.setText(getString(R.string.search_title_rest));
                    searchInput.setHint(getString(R.string.search_title_rest_hint));
                    break;
                case 300:
                    recentSearches = (List<String>) Applications.preferenceStore.get("search_museum");
                    if (recentSearches == null || recentSearches.isEmpty()) {
                        recentSearches = new ArrayList<>();
                    }
                    titleText.setText(getString(R.string.search_title_museum));
                    searchInput.setHint(getString(R.string.search_title_museum_hint));
                    break;
                case 400:
                    recentSearches = (List<String>) Applications.preferenceStore.get("search_ticket");
                    if (recentSearches == null || recentSearches.isEmpty()) {
                        recentSearches = new ArrayList<>();
                    }
                    titleText.setText(getString(R.string.search_title_ticket));
                    searchInput.setHint(getString(R.string.search_title_ticket_hint));
                    break;

                default:
                    recentSearches = new ArrayList<>();
                    titleText.setText("");
                    searchInput.setHint("");
                    break;
            }

            ((TextView) findViewById(R.id.search_cancel)).setOnClickListener(this);
            ((TextView) findViewById(R.id.search_recent_delete)).setOnClickListener(this);
            ((ImageView) findViewById(R.id.search_btn)).setOnClickListener(this);

            recentList = (ListView) findViewById(R.id.search_recent_list);
            recentList.setOnItemClickListener(this);
            recentList.setAdapter(new RecentSearchAdapter(this, R.layout.textview, recentSearches));
        }

        ((ImageView) findViewById(R.id.list_search_back)).setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes recentSearches directly because the adapter was built on that list; a
        // tap only fills the box and starts no search.
        searchInput.setText(recentSearches.get(position));
    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = this.getCurrentFocus();
        if (focus != null) {
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

}
