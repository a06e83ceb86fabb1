/*
 * Shows one schedule, chosen by the "jid" intent extra, for editing. When the network is up,
 * onCreate wires the static views and starts LoadTotalDataTask. That task fills the service, intro
 * and tips texts and the driver info, then builds the list of date rows. Opening the hotel or room
 * header fetches its list on demand. Ticking a date row fetches that day's entries into a card
 * under the row. The three texts are edited in dialogs that hand editCategory and editValue to
 * SendOtherEditTask, and the confirm button posts the whole schedule. Rows built at runtime are
 * found again by child position and by the dateIndex, hotelIndex and roomIndex fields, so
 * builders, listeners and showSection/hideSection must agree on layout order.
 */
package com.calnedor.services.activity.mySchedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.AddressBlock;
import com.calnedor.services.model.ContactModel;
import com.calnedor.services.model.MyScheduleEditDayItemModel;
import com.calnedor.services.model.ScheduleDetail;
import com.calnedor.services.model.SectionModel;
import com.calnedor.services.utils.ImageUtils;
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

public class MyScheduleEditActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Static handle to the running instance. onCreate sets it, and onDestroy clears it only while
     * it still points at this instance.
     */
    public static Activity currentActivity;
    /**
     * Value of the "jid" extra. It is sent as "jid" in every request except the day-item load, and
     * as "jjid" or "jid" to the sub-editors.
     */
    private String scheduleId;
    /**
     * Holds everything parsed from the server. Whether a section list in it is null or empty
     * decides if opening that section starts a network load.
     */
    private ScheduleDetail scheduleInfo;

    /**
     * Replaced on each parseDateItems call and stored into scheduleInfo as well, so
     * scheduleInfo.getSections() and this field point at the same list.
     */
    private List<SectionModel> dateItems;
    /**
     * Same list object as scheduleInfo.getHotels() once parseHotelItems has run. addHotelRows
     * reads phone and fax from here by row position.
     */
    private List<ContactModel> hotelItems;
    /**
     * Same list object as scheduleInfo.getRooms() once parseRoomItems has run. Room rows read
     * guest details and the room value from here by position.
     */
    private List<AddressBlock> roomItems;

    private RelativeLayout dateRow;
    private RelativeLayout hotelRow;
    private RelativeLayout roomRow;
    private LinearLayout driverRow;

    private TextView serviceText;
    private TextView introText;
    private TextView tipsText;
    private TextView driverInfoText;

    private LinearLayout dateSectionLayout;
    private LinearLayout dateListLayout;
    private LinearLayout hotelListLayout;
    private LinearLayout roomListLayout;
    private LinearLayout driverDetailLayout;

    private CheckBox dateArrow;
    private CheckBox hotelArrow;
    private CheckBox roomArrow;
    private CheckBox driverArrow;

    private Dialog editDialog;
    private Button driverEditButton;

    /**
     * Text to save, set by an edit dialog just before SendOtherEditTask starts. The task reads it
     * in the background and again when the result arrives.
     */
    private String editValue; //修改的字段值
    /**
     * Which text is being saved: 1 is service, 2 is intro and 3 is tips. It is sent as "cat", and
     * on success it picks the text view to update.
     */
    private int editCategory; //修改的字段

    /**
     * Position of the date row whose checkbox changed last. Each date adds two children to
     * dateListLayout, so its day container is child dateIndex * 2 + 1; for example, index 2 gives
     * child 5.
     */
    private int dateIndex = 0;
    /**
     * Position of the hotel row toggled last. Each hotel adds exactly one child to
     * hotelListLayout, so this is used directly as the child index.
     */
    private int hotelIndex = 0;
    /**
     * Position of the room row toggled last, used directly as the child index in roomListLayout,
     * because each room adds one child.
     */
    private int roomIndex = 0;

    /**
     * Without a network only a toast is shown and only the back image is wired, so the row, arrow
     * and text fields stay null in that case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_schedule_edit);
        LinearLayout titleLayout = (LinearLayout)findViewById(R.id.my_schedule_edit_title_layout);
        Applications.instance.setupTitleLayout(titleLayout);
        currentActivity = this;

        Intent intent = getIntent();
        // getStringExtra gives null when the extra is missing, and that null would then be sent as
        // "jid".
        scheduleId = intent.getStringExtra("jid");

        // Created whether or not the network is up, so later code can read its lists without a
        // null check on scheduleInfo itself.
        scheduleInfo = new ScheduleDetail();

        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            // Each header row only toggles its arrow checkbox in onClick, and the checkbox
            // listener does the real showing and loading.
            dateRow = (RelativeLayout)findViewById(R.id.schedule_edit_block);
            dateRow.setOnClickListener(this);
            hotelRow = (RelativeLayout)findViewById(R.id.schedule_edit_hotel);
            hotelRow.setOnClickListener(this);
            roomRow = (RelativeLayout)findViewById(R.id.schedule_edit_room);
            roomRow.setOnClickListener(this);
            driverRow = (LinearLayout) findViewById(R.id.schedule_edit_driver);
            driverRow.setOnClickListener(this);

            dateArrow = (CheckBox)findViewById(R.id.schedule_edit_arrow_1);
            dateArrow.setOnCheckedChangeListener(this);
            hotelArrow = (CheckBox)findViewById(R.id.schedule_edit_arrow_2);
            hotelArrow.setOnCheckedChangeListener(this);
            roomArrow = (CheckBox)findViewById(R.id.schedule_edit_arrow_3);
            roomArrow.setOnCheckedChangeListener(this);
            driverArrow = (CheckBox)findViewById(R.id.schedule_edit_arrow_4);
            driverArrow.setOnCheckedChangeListener(this);

            dateSectionLayout = (LinearLayout)findViewById(R.id.schedule_edit_layout_0);
            dateListLayout = (LinearLayout)findViewById(R.id.schedule_edit_layout_1);
            hotelListLayout = (LinearLayout)findViewById(R.id.schedule_edit_layout_2);
            roomListLayout = (LinearLayout)findViewById(R.id.schedule_edit_layout_3);
            driverDetailLayout = (LinearLayout)findViewById(R.id.schedule_edit_layout_4);

            serviceText = (TextView)findViewById(R.id.schedule_edit_text_1);
            serviceText.setOnClickListener(this);
            introText = (TextView)findViewById(R.id.schedule_edit_text_2);
            introText.setOnClickListener(this);
            tipsText = (TextView)findViewById(R.id.schedule_edit_text_3);
            tipsText.setOnClickListener(this);

            driverInfoText = (TextView)findViewById(R.id.schedule_edit_driver_data);

            driverEditButton = (Button)findViewById(R.id.schedule_edit_driver_editer);
            driverEditButton.setOnClickListener(this);

            Button confButton = (Button)findViewById(R.id.my_schedule_edit_conf_btn);
            confButton.setOnClickListener(this);

            //拉取列表数据
            new LoadTotalDataTask().execute(new String[0]);
        }

        // Wired outside the network check, so the screen can still be closed when nothing was
        // loaded.
        ImageView backImage = (ImageView)findViewById(R.id.my_schedule_edit_back);
        backImage.setOnClickListener(this);
    }

    /**
     * A newer instance that has already put itself into currentActivity is left alone. The
     * reference is also kept when the activity is destroyed without finishing.
     */
    @Override
    protected void onDestroy() {
        if (currentActivity == this && isFinishing()) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Handles the four static arrow checkboxes. Checking shows the section's container, and the
     * date, hotel and room cases also start a load if their list is still null or empty.
     */
    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
        switch (checkBox.getId()) {
            case R.id.schedule_edit_arrow_1:
                if (checked) {
                    dateSectionLayout.setVisibility(View.VISIBLE);

                    // Re-runs the full load only when no sections are stored yet. Once one or more
                    // sections exist, reopening just shows the rows already built.
                    if ((scheduleInfo.getSections() == null) || (scheduleInfo.getSections().size()==0)) {
                        new LoadTotalDataTask().execute(new String[0]);
                    }
                } else {
                    dateSectionLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.schedule_edit_arrow_2:
                if (checked) {
                    hotelListLayout.setVisibility(View.VISIBLE);

                    // If a load returns an empty list, addHotelRows adds nothing, so reopening
                    // fetches again without ever duplicating rows. A non-empty result is never
                    // fetched a second time.
                    if ((scheduleInfo.getHotels() == null) || (scheduleInfo.getHotels().size()==0)) {
                        new LoadHotelDataTask().execute(new String[0]);
                    }
                } else {
                    hotelListLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.schedule_edit_arrow_3:
                if (checked) {
                    roomListLayout.setVisibility(View.VISIBLE);

                    // Same lazy rule as hotels: rooms are fetched only while scheduleInfo has
                    // none, and each load appends to roomListLayout.
                    if ((scheduleInfo.getRooms() == null) || (scheduleInfo.getRooms().size()==0)) {
                        new LoadRoomDataTask().execute(new String[0]);
                    }
                } else {
                    roomListLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.schedule_edit_arrow_4:
                if (checked) {
                    // The driver section loads nothing here; its text and car id arrive with the
                    // full load.
                    driverDetailLayout.setVisibility(View.VISIBLE);
                } else {
                    driverDetailLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    //行程日期行结构
    //<dateRow>
    //  <LinearLayout:iconLayout>
    //      <TextView:iconText>
    //  <rowContent>
    //      <TextView:dataText>
    //      <checkbox:checkBox>
    //      <Button:button>
    private void addDateRows() {
        // There is no empty check here because this runs only right after parseDateItems has
        // stored the list. Each section appends two children, the row and an empty vertical
        // container for its day items, so section j sits at child j*2 and its container at j*2+1.
        for (int j = 0; j < scheduleInfo.getSections().size(); j++) {
            SectionModel section = scheduleInfo.getSections().get(j);

            LinearLayout dateRow = new LinearLayout(this);
            styleRow(dateRow);

                LinearLayout iconLayout = new LinearLayout(this);
                styleCircleIcon(iconLayout);

                TextView iconText = new TextView(this);
                styleCenteredText(iconText);
                iconText.setText(section.getDate());

                iconLayout.addView(iconText);

                LinearLayout rowContent = new LinearLayout(this);
                styleClickableRow(rowContent);

                TextView dateText = new TextView(this);
                styleHotelText(dateText);
                dateText.setText(section.getTitle());

                CheckBox checkBox = new CheckBox(this);
                // The row position is kept as the view id. The listener reads it back into
                // dateIndex, and the edit button turns the same position into a 1-based date.
                checkBox.setId(j);
                styleCheckBox(checkBox);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                        int index = checkBox.getId();

                        // Must be set before showSection or hideSection, which use dateIndex to
                        // find the container to change.
                        dateIndex = index;

                        if (checked) {
                            showSection(1);
                        } else {
                            hideSection(1);
                        }

                        // The checkbox's parent is rowContent. Type 0 gives that row the highlight
                        // itself, and its parent, the date row, holds the circle icon at child 0.
                        updateItemHighlight((LinearLayout) checkBox.getParent(), checked, 0);
                    }
                });

                Button button = new Button(this);
                button.setId(j);
                styleButton(button);
                // The edit button appears only for sections whose "count" from the server is above
                // zero.
                if (section.getCount() > 0) {
                    button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.GONE);
                }
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        Intent intent = new Intent(MyScheduleEditActivity.this, MyScheduleEditDateActivity.class);
                        // The position is sent 1-based, so the first row sends 1. "jid" carries
                        // the section id taken from "ddid", and "jjid" the schedule id.
                        intent.putExtra("date", button.getId() + 1);
                        intent.putExtra("jid", section.getId());
                        intent.putExtra("jjid", scheduleId);
                        startActivity(intent);
                    }
                });

                rowContent.addView(dateText);
                //添加1个间隔
                LinearLayout noLayout_1 = new LinearLayout(this);
                styleSpacer(noLayout_1);
                rowContent.addView(noLayout_1);
                rowContent.addView(checkBox);
                rowContent.addView(button);

            dateRow.addView(iconLayout);
            dateRow.addView(rowContent);

            // Empty container that addDayItems later fills with the day card. addDayItems also
            // replaces these 108dp/8dp margins with its own.
            LinearLayout rowLayout2 = new LinearLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
            int dp108 = ImageUtils.dipToPx(this, 108);
            int dp8 = ImageUtils.dipToPx(this, 8);
            params.setMargins(dp108, 0, dp8, 0);
            ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
            rowLayout2.setLayoutParams(params);
            rowLayout2.setOrientation(LinearLayout.VERTICAL);

            dateListLayout.addView(dateRow);
            dateListLayout.addView(rowLayout2);
        }
    }

    //酒店信息行结构
    //<hotelRow>
    //  <LinearLayout:iconLayout>
    //      <TextView:iconText>
    //  <LinearLayout:dataLayout>
    //      <LinearLayout:rowLayout>
    //          <TextView:dataText>
    //          <checkbox:checkBox>
    //      <LinearLayout:dataLayout>
    private void addHotelRows() {
        // Returns early on null or empty hotels; otherwise adds one outer row per hotel.
        if ((scheduleInfo.getHotels() == null) || (scheduleInfo.getHotels().size() <= 0)) {
            return;
        }

        for (int j = 0; j < scheduleInfo.getHotels().size(); j++) {
            final ContactModel contact = scheduleInfo.getHotels().get(j);

            LinearLayout hotelRow = new LinearLayout(this);
            styleRow(hotelRow);

                LinearLayout iconLayout = new LinearLayout(this);
                styleCircleIcon(iconLayout);

                TextView iconText = new TextView(this);
                styleCenteredText(iconText);
                iconText.setText(contact.getDate());

                iconLayout.addView(iconText);

                // Vertical holder whose child 0 is the clickable row and child 1 the hidden
                // phone/fax card. showSection reaches that card as hotelListLayout child
                // hotelIndex, then child 1, then child 1.
                LinearLayout dataLayout = new LinearLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dataLayout.setOrientation(LinearLayout.VERTICAL);
                dataLayout.setLayoutParams(params);

                    LinearLayout rowLayout = new LinearLayout(this);
                    styleClickableRow(rowLayout);

                    LinearLayout valueLayout = new LinearLayout(this);
                    styleFlexColumn(valueLayout); //权重：1

                    TextView valueText = new TextView(this);
                    styleRowText(valueText);
                    valueText.setText(contact.getHotelName());

                    valueLayout.addView(valueText);

                    CheckBox checkBox = new CheckBox(this);
                    checkBox.setId(j);
                    styleCheckBox(checkBox);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                            int index = checkBox.getId();

                            hotelIndex = index;

                            if (checked) {
                                showSection(2);
                            } else {
                                hideSection(2);
                            }

                            // The checkbox sits in rowLayout, and rowLayout in dataLayout. Type 1
                            // makes updateItemHighlight colour dataLayout's first child, and it
                            // takes the icon from hotelRow, dataLayout's parent.
                            LinearLayout infoRow = (LinearLayout) checkBox.getParent();
                            updateItemHighlight((LinearLayout) infoRow.getParent(), checked, 1);
                        }
                    });

                    Button button = new Button(this);
                    button.setId(j);
                    styleButton(button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View button) {
                            Intent intent = new Intent(MyScheduleEditActivity.this, MyScheduleEditHotelActivity.class);
                            // Unlike the date button, the position is sent 0-based. "jid" carries
                            // the hotel id, which was filled from the server "hid".
                            intent.putExtra("num", button.getId());
                            intent.putExtra("jid", contact.getHotelId());
                            intent.putExtra("jjid", scheduleId);
                            startActivity(intent);
                        }
                    });

                    LinearLayout noLayout_1 = new LinearLayout(this);
                    styleSpacer(noLayout_1);

                    // The checkbox must stay third (index 2), because the click handler from
                    // styleClickableRow toggles getChildAt(2) as a CheckBox.
                    rowLayout.addView(valueLayout);
                    rowLayout.addView(noLayout_1);
                    rowLayout.addView(checkBox);
                    rowLayout.addView(button);

                    LinearLayout dataLayout2 = new LinearLayout(this);
                    styleCard(dataLayout2, true);

                        LinearLayout phoneLayout = new LinearLayout(this);
                        styleFullRow(phoneLayout);

                        LinearLayout faxLayout = new LinearLayout(this);
                        styleFullRow(faxLayout);

                        // One params object is shared by both icons: a 25dp square with a 16dp
                        // left margin.
                        LinearLayout.LayoutParams params_1 = new LinearLayout.LayoutParams(ImageUtils.dipToPx(this, 25), ImageUtils.dipToPx(this, 25));
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                        int dp16_1 = ImageUtils.dipToPx(this, 16);
                        params_1.setMargins(dp16_1, 0, 0, 0);
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

                        ImageView phoneImage = new ImageView(this);
                        phoneImage.setLayoutParams(params_1);
                        phoneImage.setImageResource(R.mipmap.sche_phone);

                        TextView phoneInfo = new TextView(this);
                        styleSmallText(phoneInfo);
                        // hotelItems is the same list that the loop reads through
                        // scheduleInfo.getHotels(), so position j matches this row's contact.
                        phoneInfo.setText(hotelItems.get(j).getPhone());

                        phoneLayout.addView(phoneImage);
                        phoneLayout.addView(phoneInfo);

                        ImageView faxImage = new ImageView(this);
                        faxImage.setLayoutParams(params_1);
                        faxImage.setImageResource(R.mipmap.sche_fax);

                        TextView faxInfo = new TextView(this);
                        styleSmallText(faxInfo);
                        faxInfo.setText(hotelItems.get(j).getFax());

                        faxLayout.addView(faxImage);
                        faxLayout.addView(faxInfo);

                        dataLayout2.addView(phoneLayout);
                        dataLayout2.addView(faxLayout);
                        // The card starts hidden and is shown only when this row's checkbox is
                        // checked, through showSection(2).
                        dataLayout2.setVisibility(View.GONE);

                    dataLayout.addView(rowLayout);
                    dataLayout.addView(dataLayout2);

                hotelRow.addView(iconLayout);
                hotelRow.addView(dataLayout);

            hotelListLayout.addView(hotelRow);
        }
    }

    //舱单信息行结构
    //<roomRow>
    //  <LinearLayout:iconLayout>
    //      <TextView:iconText>
    //  <LinearLayout:dataLayout>
    //      <LinearLayout:rowLayout>
    //          <TextView:dataText>
    //          <checkbox:checkBox>
    //      <LinearLayout:dataLayout>
    private void addRoomRows() {
        if ((scheduleInfo.getRooms() == null) || (scheduleInfo.getRooms().size() <= 0)) {
            return;
        }

        // Each room adds one child to roomListLayout, with the same row, detail-card nesting as
        // hotels, so showSection(3) uses the same child(1).child(1) path.
        for (int j = 0; j < scheduleInfo.getRooms().size(); j++) {
            AddressBlock address = scheduleInfo.getRooms().get(j);

            LinearLayout roomRow = new LinearLayout(this);
            styleRow(roomRow);

                LinearLayout iconLayout = new LinearLayout(this);
                styleCircleIcon(iconLayout);

                TextView iconText = new TextView(this);
                styleCenteredText(iconText);
                // The icon shows the "room" value, copied into iconText by parseRoomItems.
                iconText.setText(address.getIconText());

                iconLayout.addView(iconText);

                LinearLayout dataLayout = new LinearLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dataLayout.setOrientation(LinearLayout.VERTICAL);
                dataLayout.setLayoutParams(params);

                    LinearLayout rowLayout = new LinearLayout(this);
                    styleClickableRow(rowLayout);

                    LinearLayout valueLayout = new LinearLayout(this);
                    styleFlexRow(valueLayout);

                    TextView valueText = new TextView(this);
                    styleWeightText(valueText);
                    valueText.setText(address.getGuestNames());

                    valueLayout.addView(valueText);

                    CheckBox checkBox = new CheckBox(this);
                    checkBox.setId(j);
                    styleCheckBox(checkBox);
                    // Type 1 highlight again: the checkbox's parent is rowLayout, whose parent
                    // dataLayout holds the row at child 0. The icon is child 0 of roomRow.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                            int roomId = checkBox.getId();

                            roomIndex = roomId;

                            if (checked) {
                                showSection(3);
                            } else {
                                hideSection(3);
                            }

                            LinearLayout infoRow = (LinearLayout) checkBox.getParent();
                            updateItemHighlight((LinearLayout)infoRow.getParent(), checked, 1);
                        }
                    });

                    Button button = new Button(this);
                    button.setId(j);
                    styleButton(button);
                    // Captured so the click handler can read roomItems at this row's position.
                    // This is the same position that is stored as the button id.
                    final int position = j;
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View button) {
                            Intent intent = new Intent(MyScheduleEditActivity.this, MyScheduleEditRoomActivity.class);
                            // Room edits use different keys from the date and hotel edits: the
                            // 0-based position under "date", the schedule id under "jid", and the
                            // entry's room under "room".
                            intent.putExtra("date", button.getId());
                            intent.putExtra("jid", scheduleId);
                            intent.putExtra("room", roomItems.get(position).getRoom());
                            startActivity(intent);
                        }
                    });

                    LinearLayout noLayout_1 = new LinearLayout(this);
                    styleSpacer(noLayout_1);

                    rowLayout.addView(valueLayout);
                    rowLayout.addView(noLayout_1);
                    rowLayout.addView(checkBox);
                    rowLayout.addView(button);

                    LinearLayout dataLayout2 = new LinearLayout(this);
                    styleCard(dataLayout2, true);
                    // The guest details card stays hidden until showSection(3) is called for this
                    // row.
                    dataLayout2.setVisibility(View.GONE);

                        TextView dataText = new TextView(this);
                        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        dataText.setLayoutParams(params);
                        dataText.setTextSize(10);
                        dataText.setTextColor(getResources().getColor(R.color.schedul_backgroun_3));
                        // Shows the "mans" text from the server at 10sp, padded 14dp sideways and
                        // 7dp vertically.
                        dataText.setText(roomItems.get(j).getGuestDetails());
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                        int dp14_1 = ImageUtils.dipToPx(this, 14);
                        int dp7_1 = ImageUtils.dipToPx(this, 7);
                        dataText.setPadding(dp14_1, dp7_1, dp14_1, dp7_1);
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                        dataLayout2.addView(dataText);

                    dataLayout.addView(rowLayout);
                    dataLayout.addView(dataLayout2);

                roomRow.addView(iconLayout);
                roomRow.addView(dataLayout);

            roomListLayout.addView(roomRow);
        }
    }

    /**
     * On null or empty input nothing is added, so the day container stays visible but empty.
     * Otherwise it builds one white card in which every entry adds a time/text row followed by a
     * 1dp green divider, so three entries give six children.
     */
    private void addDayItems(List<MyScheduleEditDayItemModel> dayItems) { //添加行
        if ((dayItems == null) || (dayItems.size() <= 0)) {
            return;
        }

        LinearLayout rowLayout = new LinearLayout(this);
        styleCard(rowLayout, false);

        for (int j = 0; j < dayItems.size(); j++) {
            MyScheduleEditDayItemModel item = dayItems.get(j);

            LinearLayout dataLayout = new LinearLayout(this);
            dataLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dataLayout.setLayoutParams(params);

                TextView keyText = new TextView(this);
                styleDetailText(keyText);
                keyText.setText(item.getTime());

                TextView valueText = new TextView(this);
                styleValueText(valueText);
                valueText.setText(item.getScheduleText());

                dataLayout.addView(keyText);
                dataLayout.addView(valueText);

            LinearLayout iconLayout = new LinearLayout(this);
            // A 1dp-high full-width bar coloured green serves as the divider under each entry.
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageUtils.dipToPx(this, 1));
            iconLayout.setLayoutParams(params);
            iconLayout.setBackgroundColor(getResources().getColor(R.color.green));
            // The view keeps this same params object, so margins set after setLayoutParams still
            // apply when it is laid out, giving 8dp above and below the divider.
            params.setMargins(0, ImageUtils.dipToPx(this, 8), 0, ImageUtils.dipToPx(this, 8));

            rowLayout.addView(dataLayout);
            rowLayout.addView(iconLayout);
        }

        // dateIndex is read when the result arrives, and parseDayItems reads it at that moment as
        // well, so the card and the stored items go to the same section.
        LinearLayout dateLayout = (LinearLayout)dateListLayout.getChildAt(dateIndex * 2 + 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int dp90_1 = ImageUtils.dipToPx(this, 90);
        int dp17 = ImageUtils.dipToPx(this, -17);
        int dp10 = ImageUtils.dipToPx(this, -10);
        // Left 90dp and negative top -17dp and right -10dp margins pull the card up under its date
        // row and slightly past the right edge. They replace the container's margins from
        // addDateRows.
        params.setMargins(dp90_1, dp17, dp10, 0);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        dateLayout.setLayoutParams(params);
        // Each successful load appends one card. showSection starts a load only while the section
        // has no stored items, so a filled day is not fetched again.
        dateLayout.addView(rowLayout);
    }

    /**
     * Type 1, 2 or 3 selects the date, hotel or room list, and the matching index field picks the
     * entry; other values do nothing. For dates it also fetches the day's items when none are
     * stored, using the section id from dateItems.
     */
    private void showSection(int type) {
        switch (type) {
            case 1:
                LinearLayout rowLayout_1 = (LinearLayout)dateListLayout.getChildAt(dateIndex * 2 + 1);
                rowLayout_1.setVisibility(View.VISIBLE);

                if ((dateItems.get(dateIndex).getItems() == null) || (dateItems.get(dateIndex).getItems().size()==0)) {
                    // The section id ("ddid") is the task parameter, and requestDateData sends it
                    // as "jid".
                    new LoadDateDataTask().execute(new String[]{dateItems.get(dateIndex).getId()});
                }

                break;
            case 2:
                // Path: the hotel row, then its data holder at child 1, then the phone/fax card at
                // child 1 of that holder.
                LinearLayout rowLayout_2 = (LinearLayout)hotelListLayout.getChildAt(hotelIndex);
                LinearLayout rowLayout_3 = (LinearLayout)rowLayout_2.getChildAt(1);
                LinearLayout rowLayout_4 = (LinearLayout)rowLayout_3.getChildAt(1);
                rowLayout_4.setVisibility(View.VISIBLE);

                break;
            case 3:
                LinearLayout rowLayout_5 = (LinearLayout)roomListLayout.getChildAt(roomIndex);
                LinearLayout rowLayout_6 = (LinearLayout)rowLayout_5.getChildAt(1);
                LinearLayout rowLayout_7 = (LinearLayout)rowLayout_6.getChildAt(1);
                rowLayout_7.setVisibility(View.VISIBLE);

                break;
            default:
                break;
        }
    }

    /**
     * Mirrors showSection but only hides. Loaded cards and parsed items are kept, so showing again
     * needs no new request.
     */
    private void hideSection(int type) {
        switch (type) {
            case 1:
                LinearLayout rowLayout_1 = (LinearLayout)dateListLayout.getChildAt(dateIndex * 2 + 1);
                rowLayout_1.setVisibility(View.GONE);

                break;
            case 2:
                LinearLayout rowLayout_2 = (LinearLayout)hotelListLayout.getChildAt(hotelIndex);
                LinearLayout rowLayout_3 = (LinearLayout)rowLayout_2.getChildAt(1);
                LinearLayout rowLayout_4 = (LinearLayout)rowLayout_3.getChildAt(1);
                rowLayout_4.setVisibility(View.GONE);

                break;
            case 3:
                LinearLayout rowLayout_5 = (LinearLayout)roomListLayout.getChildAt(roomIndex);
                LinearLayout rowLayout_6 = (LinearLayout)rowLayout_5.getChildAt(1);
                LinearLayout rowLayout_7 = (LinearLayout)rowLayout_6.getChildAt(1);
                rowLayout_7.setVisibility(View.GONE);

                break;
            default:
                break;
        }
    }

    /**
     * Type 0 means rowLayout is itself the clickable row. Any other type means the row is its
     * child 0. In both cases rowLayout's parent must hold the circle icon at child 0, which is why
     * the row builders add the icon first.
     */
    private void updateItemHighlight(LinearLayout rowLayout, boolean selected, int type) {
        LinearLayout contentLayout;

        if (type != 0) {
            contentLayout = (LinearLayout)rowLayout.getChildAt(0);
        } else {
            contentLayout = rowLayout;
        }

        if (selected) {
            contentLayout.setBackgroundResource(R.mipmap.schedule_edit_item_blue);
        } else {
            contentLayout.setBackgroundResource(R.mipmap.schedule_edit_item);
        }

        // For a date, rowLayout is rowContent and its parent is the date row. For a hotel or room,
        // rowLayout is the data holder and its parent is the outer row.
        LinearLayout parentLayout = (LinearLayout)rowLayout.getParent();
        LinearLayout iconLayout = (LinearLayout)parentLayout.getChildAt(0);

        if (selected) {
            iconLayout.setBackgroundResource(R.mipmap.icon_booking_blue);
        } else {
            iconLayout.setBackgroundResource(R.mipmap.empty_circle);
        }
    }

    /**
     * Builds a fresh section list from the maps under "jr", one SectionModel per map, and stores
     * it into scheduleInfo, so earlier sections are dropped. An empty input gives an empty list.
     */
    private void parseDateItems(List<Map> items) { //解析节列表
        dateItems = new ArrayList<SectionModel>();

        for (int j = 0; j < items.size(); j++) {
            SectionModel section = new SectionModel();
            Map map = items.get(j);

            // "ddid" becomes the id, used in requests. "title" is shown as the row text and
            // "date" in the circle icon.
            section.setId((String)map.get("ddid"));
            section.setTitle((String)map.get("title"));
            section.setDate((String)map.get("date"));
            // Cast straight to Integer, which is what Jackson gives for a JSON whole number in int
            // range. The value decides whether the row's edit button is shown.
            section.setCount((Integer)map.get("count"));

            dateItems.add(section);
        }

        scheduleInfo.setSections(dateItems);
    }

    /**
     * Maps each entry's "time" and "cnt" into a day item. The list is stored on the section at
     * dateIndex and then returned for drawing, so showSection sees the items and will not fetch
     * them again.
     */
    private List<MyScheduleEditDayItemModel> parseDayItems(List<Map> items) { //解析行列表
        List<MyScheduleEditDayItemModel> dayItems = new ArrayList<MyScheduleEditDayItemModel>();

        for (int iNo = 0; iNo < items.size(); iNo++) {
            MyScheduleEditDayItemModel dayItem = new MyScheduleEditDayItemModel();
            Map map = items.get(iNo);

            dayItem.setTime((String)map.get("time"));
            dayItem.setScheduleText((String)map.get("cnt"));

            dayItems.add(dayItem);
        }

        dateItems.get(dateIndex).setItems(dayItems);
        scheduleInfo.setSections(dateItems);

        return dayItems;
    }

    /**
     * One ContactModel per map: "hid" becomes the hotel id, "date" the icon text and "title" the
     * name. The phone and fax come from "hinfo". The list replaces both hotelItems and
     * scheduleInfo's hotels.
     */
    private void parseHotelItems(List<Map> items) {
        hotelItems = new ArrayList<ContactModel>();

        for (int inx = 0; inx < items.size(); inx++) {
            Map itemData = items.get(inx);
            ContactModel contact = new ContactModel();

            contact.setHotelId((String)itemData.get("hid"));
            contact.setDate((String)itemData.get("date"));
            contact.setHotelName((String)itemData.get("title"));

            String info = (String)itemData.get("hinfo");
            // The brackets make '|' a literal rather than regex alternation, so "a|b" splits into
            // "a" and "b". The limit -1 keeps trailing empty parts, so "a|" yields "a" and "",
            // while "a" alone yields one element and index 1 throws.
            String[] infos = info.split("[|]", -1);
            // The first part goes into phone and is shown beside the phone icon. The second goes
            // into fax and is shown beside the fax icon.
            contact.setPhone(infos[0]);
            contact.setFax(infos[1]);

            hotelItems.add(contact);
        }

        scheduleInfo.setHotels(hotelItems);
    }

    /**
     * Builds the room list and replaces both roomItems and scheduleInfo's rooms. "title" becomes
     * the row text and "mans" the hidden detail text.
     */
    private void parseRoomItems(List<Map> items) {
        roomItems = new ArrayList<AddressBlock>();

        for (int inx = 0; inx < items.size(); inx++) {
            Map itemData = items.get(inx);

            AddressBlock addr = new AddressBlock();
            // The same "room" value feeds three fields: the value sent to the room editor, the
            // icon text, and the label.
            addr.setRoom((String)itemData.get("room"));
            addr.setIconText((String)itemData.get("room"));
            // String concatenation turns a null room into "null" followed by the resource text,
            // rather than throwing.
            addr.setRoomLabel((String)itemData.get("room") + getString(R.string.my_schedule_edit_room_number));
            addr.setGuestNames((String)itemData.get("title"));
            addr.setGuestDetails((String)itemData.get("mans"));

            roomItems.add(addr);
        }

        scheduleInfo.setRooms(roomItems);
    }

    /**
     * Outer row for every list: full width, 10dp left margin, 10dp padding on all sides, laid out
     * horizontally.
     */
    private void styleRow(LinearLayout layout) { //行
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int dp10 = ImageUtils.dipToPx(this, 10);
        params.setMargins(dp10, 0, 0, 0);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        layout.setLayoutParams(params);
        dp10 = ImageUtils.dipToPx(this, 10);
        layout.setPadding(dp10, dp10, dp10, dp10);
        layout.setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Makes the whole 60dp row a toggle for its checkbox at child 2. Changing the checkbox fires
     * its own listener, so tapping the row acts the same as tapping the arrow. A different child
     * at index 2 would fail the CheckBox cast.
     */
    private void styleClickableRow(LinearLayout layout) { //可点击时行
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageUtils.dipToPx(this, 60));
        params.gravity = Gravity.CENTER_VERTICAL;
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int dp10 = ImageUtils.dipToPx(this, 10);
        params.setMargins(dp10, 0, 0, 0);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundResource(R.mipmap.schedule_edit_item);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox)layout.getChildAt(2);
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                } else {
                    checkBox.setChecked(true);
                }
            }
        });

    }

    private void styleFullRow(LinearLayout layout) { //满行
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Zero width with weight 1 makes this take the leftover horizontal space in its row, after a
     * 10dp left margin. Its children run horizontally.
     */
    private void styleFlexRow(LinearLayout layout) { //自适应横向行
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int dp10 = ImageUtils.dipToPx(this, 10);
        params.setMargins(dp10, 0, 0, 0);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Same weight-1 share as styleFlexRow, but its children stack vertically, so the hotel name
     * sits in a column.
     */
    private void styleFlexColumn(LinearLayout layout) { //自适应列
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int dp10 = ImageUtils.dipToPx(this, 10);
        params.setMargins(dp10, 0, 0, 0);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * A 0x0 view with weight 0.1. Beside a weight-1 sibling it gets 0.1/1.1, about 9%, of the
     * leftover width, keeping the checkbox and button off the text.
     */
    private void styleSpacer(LinearLayout layout) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        params.weight = 0.1f;
        layout.setLayoutParams(params);
    }

    /**
     * 70dp square holder that centres the icon text. Its empty_circle background is what
     * updateItemHighlight swaps on selection.
     */
    private void styleCircleIcon(LinearLayout layout) { //圆形图标
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ImageUtils.dipToPx(this, 70), ImageUtils.dipToPx(this, 70));
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundResource(R.mipmap.empty_circle);
        layout.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * first=true is used for the hidden hotel/room detail cards: 12dp left, -2dp top so it tucks
     * under the row, 2dp right. first=false is used for the day card: 16dp on both sides. Both get
     * 8dp vertical padding, a white background and vertical layout.
     */
    private void styleCard(LinearLayout layout, boolean first) { //外观
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!first) {
            ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
            int dp16 = ImageUtils.dipToPx(this, 16);
            params.setMargins(dp16, 0, dp16, 0);
            ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        } else {
            ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
            int dp12 = ImageUtils.dipToPx(this, 12);
            int dpFu2 = ImageUtils.dipToPx(this, -2);
            int dp2 = ImageUtils.dipToPx(this, 2);
            params.setMargins(dp12, dpFu2, dp2, 0);
            ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        }
        layout.setLayoutParams(params);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int dp8 = ImageUtils.dipToPx(this, 8);
        layout.setPadding(0, dp8, 0, dp8);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        layout.setBackgroundColor(getResources().getColor(R.color.white));
        layout.setOrientation(LinearLayout.VERTICAL);
    }

    private void styleCenteredText(TextView text) { //居中文本
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        text.setLayoutParams(params);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(getResources().getColor(R.color.white));
        text.setTextSize(11);
    }

    private void styleHotelText(TextView text) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.weight = 1f;
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int dp10 = ImageUtils.dipToPx(this, 10);
        params.setMargins(dp10, 0, 0, 0);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        text.setLayoutParams(params);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setTextColor(getResources().getColor(R.color.white));
        text.setTextSize(12);
    }

    private void styleRowText(TextView text) { //行文本
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int dp10 = ImageUtils.dipToPx(this, 10);
        int dp5 = ImageUtils.dipToPx(this, 5);
        params.setMargins(dp10, dp5, 0, 0);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        text.setLayoutParams(params);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setTextColor(getResources().getColor(R.color.white));
        text.setTextSize(12);
    }

    private void styleDetailText(TextView text) { //详细文本
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int dp16_2 = ImageUtils.dipToPx(this, 16);
        int dp14_2 = ImageUtils.dipToPx(this, 14);
        params.setMargins(dp16_2, 0, dp14_2, 0);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        text.setLayoutParams(params);
        text.setTextColor(getResources().getColor(R.color.schedul_backgroun_3));
        text.setTextSize(12);
    }

    /**
     * The only child of a weight-1 row. With no weightSum set, the row's weight total is this 0.5,
     * so the text still gets the whole leftover width.
     */
    private void styleWeightText(TextView text) { //加权文本
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.weight = 0.5f;
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int dp10 = ImageUtils.dipToPx(this, 10);
        params.setMargins(dp10, 0, 0, 0);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        text.setLayoutParams(params);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setTextColor(getResources().getColor(R.color.white));
        text.setTextSize(12);
    }

    private void styleValueText(TextView text) { //数值文本
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int dp10 = ImageUtils.dipToPx(this, 10);
        params.setMargins(0, 0, dp10, 0);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        text.setLayoutParams(params);
        text.setTextColor(getResources().getColor(R.color.schedul_backgroun_3));
        text.setTextSize(12);
    }

    private void styleSmallText(TextView text) { //小文本
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int dp15 = ImageUtils.dipToPx(this, 15);
        params.setMargins(dp15, 0, 0, 0);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        text.setLayoutParams(params);
        text.setTextColor(getResources().getColor(R.color.schedul_backgroun_2));
        text.setTextSize(10);
    }

    /**
     * Fixed 45x18dp edit button with a 10dp right margin and the shared edit label and background.
     */
    private void styleButton(Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ImageUtils.dipToPx(this, 45), ImageUtils.dipToPx(this, 18));
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int dp10 = ImageUtils.dipToPx(this, 10);
        params.setMargins(0, 0, dp10, 0);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        button.setLayoutParams(params);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(getResources().getColor(R.color.white));
        button.setTextSize(12);
        button.setText(getString(R.string.my_schedule_edit_editer));
        button.setBackgroundResource(R.drawable.btn_register);
    }

    private void styleCheckBox(CheckBox checkBox) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ImageUtils.dipToPx(this, 15), ImageUtils.dipToPx(this, 15));
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int dp10 = ImageUtils.dipToPx(this, 10);
        params.setMargins(0, 0, dp10, 0);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        checkBox.setLayoutParams(params);
        // Runs before the builders attach their listeners, so it starts the box unchecked without
        // firing any callback.
        checkBox.setChecked(false);
        checkBox.setBackgroundColor(Color.TRANSPARENT);
        checkBox.setButtonDrawable(R.drawable.arrow_check_btn);
    }

    //服务项目 | 服务简介 | 服务提示
    //添加、修改服务项目
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.my_schedule_edit_back:
                this.finish();

                // Called right after finish so the slide-out animation applies to this exit.
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

                break;
            case R.id.schedule_edit_block:
                // Flipping the arrow fires onCheckedChanged, which shows or hides the section and
                // may start its load.
                if (dateArrow.isChecked()) {
                    dateArrow.setChecked(false);
                } else {
                    dateArrow.setChecked(true);
                }

                break;
            case R.id.schedule_edit_hotel:
                if (hotelArrow.isChecked()) {
                    hotelArrow.setChecked(false);
                } else {
                    hotelArrow.setChecked(true);
                }

                break;
            case R.id.schedule_edit_room:
                if (roomArrow.isChecked()) {
                    roomArrow.setChecked(false);
                } else {
                    roomArrow.setChecked(true);
                }

                break;
            case R.id.schedule_edit_driver:
                if (driverArrow.isChecked()) {
                    driverArrow.setChecked(false);
                } else {
                    driverArrow.setChecked(true);
                }

                break;
            case R.id.schedule_edit_driver_editer:
                Intent intent = new Intent(this, MyScheduleEditDriverActivity.class);
                intent.putExtra("jid", scheduleId);
                // "cid" comes from the full load. The button is hidden when that value was "--",
                // so this runs only with a real car id.
                intent.putExtra("cid", scheduleInfo.getCarId());
                startActivity(intent);

                break;
            case R.id.my_schedule_edit_conf_btn:
                // Not cancelable, so the dialog closes only through its buttons. The button
                // labelled with R.string.ok, set through setNegativeButton, starts
                // SubmitScheduleTask, and the one labelled R.string.cancel just cancels.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.dialog_schedule_confirm))
                   .setCancelable(false)
                   .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                           new SubmitScheduleTask().execute(new String[0]);
                       }
                   })
                   .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                       }
                   });

                AlertDialog confirm = builder.create();
                confirm.setTitle(getString(R.string.cancel));
                confirm.show();

                break;
            case R.id.schedule_edit_text_1:
                // Kept in a field so the close icon and SendOtherEditTask can dismiss whichever
                // dialog is current. Each click builds a new dialog and replaces the old
                // reference.
                editDialog = new Dialog(this);
                editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                LayoutInflater dlgInflater = getLayoutInflater();
                View dlgView = dlgInflater.inflate(R.layout.schedule_dlg_edit_service, null);

                TextView title = (TextView)dlgView.findViewById(R.id.schedule_edit_service_title);
                title.setText(getString(R.string.my_schedule_edit_service_item));

                final EditText serviceEdit = (EditText)dlgView.findViewById(R.id.schedule_edit_service_contents);

                // A field showing "--" counts as having no value, so the editor starts empty
                // instead of showing the placeholder.
                if (!serviceText.getText().toString().equals("--")) {
                    serviceEdit.setText(serviceText.getText().toString());
                } else {
                    serviceEdit.setText("");
                }

                ImageView closeImage = (ImageView)dlgView.findViewById(R.id.schedule_edit_service_close);
                closeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editDialog.dismiss();
                    }
                });

                Button confirmButton = (Button)dlgView.findViewById(R.id.schedule_edit_service_btn);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty input only shows a toast and leaves the dialog open for another
                        // try.
                        if ((serviceEdit.getText().toString() == null) || serviceEdit.getText().toString().isEmpty()) {
                            Toast.makeText(MyScheduleEditActivity.this, getString(R.string.my_schedule_edit_service_empty_item), Toast.LENGTH_LONG).show();
                        } else {
                            // The category and value must be stored before the task starts,
                            // because the task reads both fields rather than taking parameters.
                            editCategory = 1;
                            editValue = serviceEdit.getText().toString();
                            if ((editValue == null) || editValue.isEmpty()) {
                                editDialog.dismiss();
                            } else {
                                // The dialog stays open while saving. handleSendOtherResult
                                // dismisses it only on success, so a failed save keeps the typed
                                // text.
                                new SendOtherEditTask().execute(new String[0]);
                            }
                        }
                    }
                });

                editDialog.setContentView(dlgView);
                editDialog.setCancelable(false);
                editDialog.show();
                break;
            case R.id.schedule_edit_text_2:
                editDialog = new Dialog(this);
                editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                LayoutInflater dlgInflater_2 = getLayoutInflater();
                View dlgView_2 = dlgInflater_2.inflate(R.layout.schedule_dlg_edit_service, null);

                TextView title_2 = (TextView)dlgView_2.findViewById(R.id.schedule_edit_service_title);
                title_2.setText(getString(R.string.my_schedule_edit_service_info));

                // Reuses the service dialog layout with a different title. This dialog works on
                // introText and saves with category 2.
                final TextView introEdit = (TextView)dlgView_2.findViewById(R.id.schedule_edit_service_contents);

                if (!introText.getText().toString().equals("--")) {
                    introEdit.setText(introText.getText().toString());
                } else {
                    introEdit.setText("");
                }

                ImageView closeImage_2 = (ImageView)dlgView_2.findViewById(R.id.schedule_edit_service_close);
                closeImage_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editDialog.dismiss();
                    }
                });

                Button confirmButton_2 = (Button)dlgView_2.findViewById(R.id.schedule_edit_service_btn);
                confirmButton_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((introEdit.getText().toString() == null) || introEdit.getText().toString().isEmpty()) {
                            Toast.makeText(MyScheduleEditActivity.this, getString(R.string.my_schedule_edit_service_empty_intro), Toast.LENGTH_LONG).show();
                        } else {
                            editCategory = 2;
                            editValue = introEdit.getText().toString();
                            if ((editValue == null) || editValue.isEmpty()) {
                                editDialog.dismiss();
                            } else {
                                new SendOtherEditTask().execute(new String[0]);
                            }
                        }
                    }
                });

                editDialog.setContentView(dlgView_2);
                editDialog.setCancelable(false);
                editDialog.show();
                break;
            case R.id.schedule_edit_text_3:
                editDialog = new Dialog(this);
                editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                LayoutInflater dlgInflater_3 = getLayoutInflater();
                View dlgView_3 = dlgInflater_3.inflate(R.layout.schedule_dlg_edit_service, null);

                TextView title_3 = (TextView)dlgView_3.findViewById(R.id.schedule_edit_service_title);
                title_3.setText(getString(R.string.my_schedule_edit_tips));

                // Third use of the same layout, for tipsText, saving with category 3.
                final TextView tipsEdit = (TextView)dlgView_3.findViewById(R.id.schedule_edit_service_contents);

                if (!tipsText.getText().toString().equals("--")) {
                    tipsEdit.setText(tipsText.getText().toString());
                } else {
                    tipsEdit.setText("");
                }

                ImageView closeImage_3 = (ImageView)dlgView_3.findViewById(R.id.schedule_edit_service_close);
                closeImage_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editDialog.dismiss();
                    }
                });

                Button confirmButton_3 = (Button)dlgView_3.findViewById(R.id.schedule_edit_service_btn);
                confirmButton_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((tipsEdit.getText().toString() == null) || tipsEdit.getText().toString().isEmpty()) {
                            Toast.makeText(MyScheduleEditActivity.this, getString(R.string.my_schedule_edit_service_empty_tip), Toast.LENGTH_LONG).show();
                        } else {
                            editCategory = 3;
                            editValue = tipsEdit.getText().toString();
                            if ((editValue == null) || editValue.isEmpty()) {
                                editDialog.dismiss();
                            } else {
                                new SendOtherEditTask().execute(new String[0]);
                            }
                        }
                    }
                });

                editDialog.setContentView(dlgView_3);
                editDialog.setCancelable(false);
                editDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the entries for one day in the background and appends them as a card under that date
     * row. A loading dialog covers the request.
     */
    class LoadDateDataTask extends AsyncTask {
        LoadingDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            // execute(new String[]{...}) hands the String array itself over as the varargs array,
            // so casting it back to String[] works; execute(new String[0]) does the same with an
            // empty array.
            return requestDateData((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. result is null when the request threw, and then only the
            // loading dialog is dismissed.
            handleDateResult((Map) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(MyScheduleEditActivity.this);
            progressDialog.show();
        }

        /**
         * Unlike the other loads, "jid" here is params[0], the section id, not the schedule id.
         */
        protected Map requestDateData(String... params) {
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(getString(R.string.url_myschedule_get_date_data));

            Map<String, Object> requestParams = new HashMap<String, Object>();
            Applications.instance.addCommonParams(requestParams);

            requestParams.put("uid", Applications.preferenceStore.get("uid"));
            requestParams.put("jid", params[0]);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate client = new RestTemplate(requestFactory);
            // The Jackson and form converters are added after RestTemplate's defaults, and the
            // response body is read into a plain Map.
            client.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            client.getMessageConverters().add(new FormHttpMessageConverter());

            Map<String, String> result = null;
            try {
                // A RestClientException is caught, leaving result null, and the handler treats
                // null as "nothing received".
                result = client.postForObject(url, requestParams, Map.class);
            } catch (RestClientException e) {
            }

            return result;
        }

        protected void handleDateResult(Map result) {
            progressDialog.dismiss();
            if ((result != null)) {
                // "return_code" must be present because toString is called on it. Any value other
                // than "SUCCESS" shows the server's "err_code_desc".
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    List<MyScheduleEditDayItemModel> dayItems = parseDayItems((List)result.get("data"));
                    addDayItems(dayItems);
                } else {
                    Toast.makeText(MyScheduleEditActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fetches the hotel list for the whole schedule, then parses it and appends one row per hotel.
     */
    class LoadHotelDataTask extends AsyncTask {
        LoadingDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestHotelData((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleHotelResult((Map) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(MyScheduleEditActivity.this);
            progressDialog.show();
        }

        protected Map requestHotelData(String... params) {
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(getString(R.string.url_myschedule_get_hotel_data));

            Map<String, Object> requestParams = new HashMap<String, Object>();
            Applications.instance.addCommonParams(requestParams);

            requestParams.put("uid", Applications.preferenceStore.get("uid"));
            // The schedule id is sent, and the task parameters are ignored.
            requestParams.put("jid", scheduleId);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate client = new RestTemplate(requestFactory);
            client.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            client.getMessageConverters().add(new FormHttpMessageConverter());

            Map<String, String> result = null;
            try {
                result = client.postForObject(url, requestParams, Map.class);
            } catch (RestClientException e) {
            }

            return result;
        }

        protected void handleHotelResult(Map result) {
            progressDialog.dismiss();
            if ((result != null)) {
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    parseHotelItems((List)result.get("data"));
                    // Parsing first is required: addHotelRows reads both scheduleInfo's hotels and
                    // hotelItems, which parseHotelItems sets.
                    addHotelRows();
                } else {
                    Toast.makeText(MyScheduleEditActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fetches the room list for the schedule, then parses it and appends one row per room, in the
     * same way as the hotel task.
     */
    class LoadRoomDataTask extends AsyncTask {
        LoadingDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestRoomData((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleRoomResult((Map) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(MyScheduleEditActivity.this);
            progressDialog.show();
        }

        protected Map requestRoomData(String... params) {
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(getString(R.string.url_myschedule_get_room_data));

            Map<String, Object> requestParams = new HashMap<String, Object>();
            Applications.instance.addCommonParams(requestParams);

            requestParams.put("uid", Applications.preferenceStore.get("uid"));
            requestParams.put("jid", scheduleId);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate client = new RestTemplate(requestFactory);
            client.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            client.getMessageConverters().add(new FormHttpMessageConverter());

            Map<String, String> result = null;
            try {
                result = client.postForObject(url, requestParams, Map.class);
            } catch (RestClientException e) {
            }

            return result;
        }

        protected void handleRoomResult(Map result) {
            progressDialog.dismiss();
            if ((result != null)) {
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    parseRoomItems((List)result.get("data"));
                    // Parsing must come before building, because addRoomRows reads scheduleInfo's
                    // rooms and roomItems.
                    addRoomRows();
                } else {
                    Toast.makeText(MyScheduleEditActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Loads the schedule's summary: the three editable texts, driver info and car id, and the "jr"
     * section list that becomes the date rows. It runs from onCreate, and again from the date
     * arrow while no sections are stored.
     */
    class LoadTotalDataTask extends AsyncTask {
        LoadingDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestTotalData((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleTotalResult((Map) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(MyScheduleEditActivity.this);
            progressDialog.show();
        }

        protected Map requestTotalData(String... params) {
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(getString(R.string.url_myschedule_get_total_data));

            Map<String, Object> requestParams = new HashMap<String, Object>();
            Applications.instance.addCommonParams(requestParams);

            requestParams.put("uid", Applications.preferenceStore.get("uid"));
            requestParams.put("jid", scheduleId);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate client = new RestTemplate(requestFactory);
            client.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            client.getMessageConverters().add(new FormHttpMessageConverter());

            Map<String, String> result = null;
            try {
                result = client.postForObject(url, requestParams, Map.class);
            } catch (RestClientException e) {
            }

            return result;
        }

        protected void handleTotalResult(Map result) {
            progressDialog.dismiss();

            if ((result != null)) {
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    Map data = (Map)result.get("data");

                    // equals is called on these three values and on "cid", so a successful
                    // response must carry "other1" to "other3" and "cid".
                    String service = (String)data.get("other1");
                    String intro = (String)data.get("other2");
                    String tips = (String)data.get("other3");

                    // "--" from the server means no value and is shown as an empty field.
                    if (service.equals("--")) {
                        serviceText.setText("");
                    } else {
                        serviceText.setText(service);
                    }

                    if (intro.equals("--")) {
                        introText.setText("");
                    } else {
                        introText.setText(intro);
                    }

                    if (tips.equals("--")) {
                        tipsText.setText("");
                    } else {
                        tipsText.setText(tips);
                    }

                    driverInfoText.setText((String)data.get("carinfo"));

                    // scheduleInfo keeps the raw values, "--" included, while the text views get
                    // the blanked form.
                    scheduleInfo.setService((String)data.get("other1"));
                    scheduleInfo.setIntro((String)data.get("other2"));
                    scheduleInfo.setTips((String)data.get("other3"));

                    scheduleInfo.setCarId((String)data.get("cid"));

                    // A "--" car id hides the driver edit button. Otherwise the button keeps its
                    // layout visibility.
                    if (scheduleInfo.getCarId().equals("--")) {
                        driverEditButton.setVisibility(View.GONE);
                    }
                    scheduleInfo.setCarInfo((String)data.get("carinfo"));

                    parseDateItems((List)data.get("jr"));

                    // Appends rows for the sections just parsed. Rows from an earlier call stay in
                    // dateListLayout.
                    addDateRows();
                } else {
                    Toast.makeText(MyScheduleEditActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_LONG).show();
                }
            } else {
                // Only this task and the submit task report a null result as a network problem;
                // the hotel, room, day and save tasks stay silent.
                Toast.makeText(MyScheduleEditActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saves one editable text to the server, taking editCategory and editValue from the activity
     * fields. No loading dialog is shown; the edit dialog stays on screen until success.
     */
    class SendOtherEditTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return requestSendOther((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleSendOtherResult((Map) result);
        }

        protected Map requestSendOther(String... params) {
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(getString(R.string.url_myschedule_send_other_edit_data));

            Map<String, Object> requestParams = new HashMap<String, Object>();
            Applications.instance.addCommonParams(requestParams);

            requestParams.put("uid", Applications.preferenceStore.get("uid"));
            requestParams.put("jid", scheduleId);
            // "cat" is 1, 2 or 3, matching the text being saved.
            requestParams.put("cat", editCategory);
            requestParams.put("value", editValue);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate client = new RestTemplate(requestFactory);
            client.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            client.getMessageConverters().add(new FormHttpMessageConverter());

            Map<String, String> result = null;
            try {
                result = client.postForObject(url, requestParams, Map.class);
            } catch (RestClientException e) {
            }

            return result;
        }

        protected void handleSendOtherResult(Map result) {
            if ((result != null)) {
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    Toast.makeText(MyScheduleEditActivity.this, (String)result.get("return_msg"), Toast.LENGTH_LONG).show();

                    // Only the text view matching the saved category is updated, with the value
                    // that was sent.
                    if (editCategory == 1) {
                        serviceText.setText(editValue);
                    } else if (editCategory == 2) {
                        introText.setText(editValue);
                    } else if (editCategory == 3) {
                        tipsText.setText(editValue);
                    }

                    // Dismissed only on success, so a failure leaves the dialog open for another
                    // try.
                    editDialog.dismiss();
                } else {
                    Toast.makeText(MyScheduleEditActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Posts the schedule id to confirm the edits. It closes the screen on success and otherwise
     * shows the server's message or the network toast.
     */
    class SubmitScheduleTask extends AsyncTask {
        LoadingDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestSubmit((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleSubmitResult((Map) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(MyScheduleEditActivity.this);
            progressDialog.show();
        }

        protected Map requestSubmit(String... params) {
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(getString(R.string.url_myschedule_confirm_edit_data));

            Map<String, Object> requestParams = new HashMap<String, Object>();
            Applications.instance.addCommonParams(requestParams);

            requestParams.put("uid", Applications.preferenceStore.get("uid"));
            requestParams.put("jid", scheduleId);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate client = new RestTemplate(requestFactory);
            client.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            client.getMessageConverters().add(new FormHttpMessageConverter());

            Map<String, String> result = null;
            try {
                result = client.postForObject(url, requestParams, Map.class);
            } catch (RestClientException e) {
            }

            return result;
        }

        protected void handleSubmitResult(Map result) {
            progressDialog.dismiss();

            if ((result != null)) {
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    Toast.makeText(MyScheduleEditActivity.this, (String)result.get("return_msg"), Toast.LENGTH_LONG).show();
                    // Leaving with the same slide animation as the back button, and only after the
                    // server reports success.
                    finish();
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                } else {
                    Toast.makeText(MyScheduleEditActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(MyScheduleEditActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }
}
