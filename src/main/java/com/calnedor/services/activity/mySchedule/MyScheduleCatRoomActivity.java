/*
 * Shows the rooms of one journey, given by the "jid" intent extra, and opens a detail dialog for a
 * tapped room. onCreate attaches an empty adapter and starts RoomListTask, which posts uid and jid
 * off the main thread. Its showRooms then runs parseRooms to turn the reply's data list into
 * RecordDetail rows and swaps in an adapter built from rooms. A tap starts RoomDetailTask with
 * that row's room; fetchDetail posts uid, jid and room, and showDetail passes the returned info
 * map to ScheduleRoomInfoDialog. The rooms field is shared between these steps and stays null
 * until a list reply has been parsed.
 */
package com.calnedor.services.activity.mySchedule;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.ScheduleCatRoomAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.RecordDetail;
import com.calnedor.services.utils.dialog.ScheduleRoomInfoDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MyScheduleCatRoomActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Read once from the "jid" extra in onCreate and sent by both tasks; both start only after
     * onCreate has assigned it.
     */
    private String journeyId;
    private ListView listView;
    /**
     * Rebuilt by parseRooms on each successful list reply, with rows only for rooms that have
     * occupants, so its indexes follow the adapter built from it rather than the raw reply.
     */
    private List<RecordDetail> rooms;
    private ScheduleCatRoomAdapter roomAdapter;

    /**
     * Each element of result is a map with a "room" string and a "data" list of occupant maps, and
     * only the first two occupants are copied. With three occupants, entry 0 fills the plain
     * fields, entry 1 the fields ending in 1, and entry 2 is dropped. A room whose data is null or
     * empty gets no row, so rooms A (2 occupants), B (none) and C (1) yield two rows, A and C.
     */
    private void parseRooms(List<Map> result) {
        // A fresh list replaces any earlier one instead of appending to it.
        rooms = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            Map roomMap = result.get(i);
            RecordDetail model = new RecordDetail();
            model.setRoom((String) roomMap.get("room"));
            List<Map> list = (List<Map>) roomMap.get("data");
            if (list != null && list.size() != 0) {
                // A single entry fills name, firstName, lastName and passport, and leaves
                // name1, firstName1, lastName1 and passport1 unset.
                if (list.size() == 1) {
                    model.setName((String) list.get(0).get("name"));
                    model.setFirstName((String) list.get(0).get("py"));
                    model.setLastName((String) list.get(0).get("pm"));
                    model.setPassport((String) list.get(0).get("pass"));
                } else if (list.size() > 1) {
                    model.setName((String) list.get(0).get("name"));
                    model.setFirstName((String) list.get(0).get("py"));
                    model.setLastName((String) list.get(0).get("pm"));
                    model.setPassport((String) list.get(0).get("pass"));
                    // The second entry's name, py, pm and pass go into name1, firstName1,
                    // lastName1 and passport1, in that order.
                    model.setName1((String) list.get(1).get("name"));
                    model.setFirstName1((String) list.get(1).get("py"));
                    model.setLastName1((String) list.get(1).get("pm"));
                    model.setPassport1((String) list.get(1).get("pass"));
                }
                rooms.add(model);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        // requestWindowFeature has to run before setContentView, which Android enforces.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_schedule_cat_room);

        LinearLayout layout = (LinearLayout) findViewById(R.id.my_schedule_cat_room_title_layout);
        Applications.instance.setupTitleLayout(layout);

        journeyId = getIntent().getStringExtra("jid");

        // Without a network only the toast is shown: listView and roomAdapter stay unset and no
        // request is made, though the back button below is still wired.
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            listView = (ListView) findViewById(R.id.my_schedule_cat_room_list);
            // An empty adapter is attached first so the list exists before the reply arrives;
            // showRooms replaces it with one built from rooms.
            roomAdapter = new ScheduleCatRoomAdapter(MyScheduleCatRoomActivity.this, new ArrayList<RecordDetail>());
            listView.setAdapter(roomAdapter);
            listView.setOnItemClickListener(MyScheduleCatRoomActivity.this);

            RoomListTask task = new RoomListTask();
            // The params are empty; fetchRooms takes nothing from them.
            task.execute(new String[0]);
        }

        ImageView backBtn = (ImageView) findViewById(R.id.my_schedule_cat_room_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyScheduleCatRoomActivity.this.finish();
                // Runs after finish so leaving plays the right-slide animation.
                MyScheduleCatRoomActivity.this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RoomDetailTask task = new RoomDetailTask();
        // The position indexes rooms, which is the list the current adapter was built from. The
        // room is sent as the "room" parameter.
        task.execute(new String[]{rooms.get(position).getRoom()});
    }

    /**
     * doInBackground runs fetchDetail off the main thread, and onPostExecute hands the resulting
     * Map to showDetail on the main thread.
     */
    class RoomDetailTask extends AsyncTask {
        @Override
        protected void onPostExecute(Object o) {
            showDetail((Map) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchDetail((String[]) params);
        }

        protected void showDetail(Map result) {
            if (result != null) {
                // A non-null result must carry return_code, since toString is called on it; only
                // the exact string "SUCCESS" counts as success.
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    // info holds string values: plain keys for the first occupant and keys ending
                    // in 1 for the second, passed to the dialog in pairs.
                    Map<String, String> data = (Map<String, String>) result.get("info");
                    ScheduleRoomInfoDialog dialog = new ScheduleRoomInfoDialog(MyScheduleCatRoomActivity.this, R.mipmap.schedule_cat_room, getString(R.string.my_schedule_cat_room_detail_title),
                            data.get("name"), data.get("name1")
                            , data.get("sex"), data.get("sex1")
                            , data.get("rp"), data.get("rp1")
                            , data.get("py"), data.get("py1")
                            , data.get("pym"), data.get("pym1")
                            , data.get("c"), data.get("c1")
                            , data.get("pass"), data.get("pass1")
                            , data.get("phone"), data.get("phone1"));
                    dialog.show();
                } else {
                    // On failure the server's err_code_desc is the toast text.
                    Toast.makeText(MyScheduleCatRoomActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_LONG).show();
                }
            }
        }

        protected Map fetchDetail(String... params) {
            Applications.instance.prepareRequest();
            // The URL comes from a string resource with no extra arguments.
            String url = Applications.buildUrl(getString(R.string.url_myschedule_get_cat_detail_room), new String[0]);
            Map<String, String> data = new HashMap<>();
            Applications.instance.addCommonParams(data);
            data.put("uid", Applications.preferenceStore.get("uid"));
            data.put("jid", journeyId);
            // params[0] is the room that onItemClick passed.
            data.put("room", params[0]);
            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(factory);
            // The JSON and form converters are appended to the template's default list, and the
            // reply body is read into a Map.
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            Map result = null;
            try {
                // Any RestClientException, such as an HTTP error status or an I/O failure, is
                // swallowed and null is returned.
                result = template.postForObject(url, data, Map.class);
            } catch (RestClientException e) {

            }
            return result;
        }
    }

    /**
     * Loads the room list: fetchRooms runs off the main thread, and showRooms runs on the main
     * thread with its result.
     */
    class RoomListTask extends AsyncTask {

        @Override
        protected void onPostExecute(Object o) {
            showRooms((Map) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchRooms((String[]) params);
        }

        protected void showRooms(Map result) {
            if (result != null) {
                // A successful reply carries the room array under "data".
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    parseRooms((List<Map>) result.get("data"));
                    // The adapter is rebuilt from rooms so list positions match rooms in
                    // onItemClick.
                    roomAdapter = new ScheduleCatRoomAdapter(MyScheduleCatRoomActivity.this, rooms);
                    listView.setAdapter(roomAdapter);
                } else {
                    Toast.makeText(MyScheduleCatRoomActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_LONG).show();
                }
            } else {
                // A null result, meaning the request threw, reuses the network warning.
                Toast.makeText(MyScheduleCatRoomActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }

        protected Map fetchRooms(String... params) {
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(getString(R.string.url_myschedule_get_cat_room_data), new String[0]);
            Map<String, String> data = new HashMap<>();
            Applications.instance.addCommonParams(data);
            data.put("uid", Applications.preferenceStore.get("uid"));
            data.put("jid", journeyId);
            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(factory);
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            Map result = null;
            try {
                result = template.postForObject(url, data, Map.class);
            } catch (RestClientException e) {

            }
            return result;
        }

    }
}
