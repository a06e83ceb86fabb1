/*
 * Shows one EuropMainListModel passed in the launching intent and sends the user on to a booking
 * screen picked by the "cat" value in Applications.preferenceStore. onCreate fills the text, image
 * and buttons, and for category 200 starts RestYuyueCountTask to show a booking count. onClick
 * handles the back arrow, the date and meal pickers, and forwarding to the next screen. The fields
 * dateMillis and style are shared state: the pickers write them, and both the count request and
 * the booking intent read them.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.WheelDatePickerDialog;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class EuropListItemActivity extends Activity implements View.OnClickListener {
    private ImageView image;
    private TextView content,address,phone,date,number,meal;
    private EuropMainListModel model;
    /**
     * Epoch milliseconds of the chosen date, kept as a decimal string because it is sent as the
     * "dt" form value and the "date" intent extra in that form; onCreate sets it to the current
     * time.
     */
    private String dateMillis;
    /**
     * style is a 1-based meal index: it starts at 1 to match the first meal entry, and the meal
     * picker sets it to the picked index plus one.
     */
    private int category,style;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the shared Applications instance before any layout work.
        Applications.instance.addActivity(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_europ_booking);

        LinearLayout llTitle = (LinearLayout)findViewById(R.id.europ_booking_title_layout);
        Applications.instance.setupTitleLayout(llTitle);

        // When offline only a toast is shown; model, the view fields and the other listeners stay
        // unset, so only the back arrow gets a click listener.
        if (!Applications.isNetworkAvailable(this)){
            Toast.makeText(this,getString(R.string.confirm_network),Toast.LENGTH_LONG).show();
        }
        else {
            // Unboxing the cast value requires the "cat" entry to hold an Integer.
            category =(Integer)Applications.preferenceStore.get("cat");
            model = (EuropMainListModel) getIntent().getSerializableExtra("model");
            image = (ImageView)findViewById(R.id.europ_booking_img);
            content = (TextView)findViewById(R.id.europ_booking_content);
            // Builds HTML markup with the name enlarged in red, the English name in black
            // parentheses, then the intro in black; Html.fromHtml turns it into styled text.
            String txt = "<font color='red'><big><big>"+
                    model .getName()+
                    getString(R.string.position_contents)+
                    "</big></big></font>"+
                    "<font color='black'>"+
                    "("+model.getEnglishName()+")"+
                    "</font>"+
                    getString(R.string.position_contents)+
                    ","+
                    getString(R.string.position_contents)+
                    "<font color='black'>"+
                    model.getIntro()+
                    "</font>";

            content.setText(Html.fromHtml(txt));
            address = (TextView)findViewById(R.id.europ_booking_address);
            phone = (TextView)findViewById(R.id.europ_booking_phone);
            address.setText(model.getAddress());
            phone.setText(model.getPhone());
            // A null URL loads the placeholder directly, while a URL that fails to load falls back
            // to the same placeholder through error().
            if (model.getDetailImageUrl()==null){
                Picasso.with(this).load(R.mipmap.default_x).into(image);
            }
            else {
                Picasso.with(this).load(model.getDetailImageUrl()).error(R.mipmap.default_x).into(image);
            }

            TextView tvTitle = (TextView)findViewById(R.id.europ_booking_title_txt);
            Button intro = (Button)findViewById(R.id.europ_booking_intro_btn);
            intro.setOnClickListener(this);
            Button send = (Button)findViewById(R.id.europ_booking_send_btn);
            send.setOnClickListener(this);

            date = (TextView)findViewById(R.id.europ_booking_date);
            // This pattern, spaces included, must match the one in onClick, which parses the label
            // text back into a Calendar; if they differ the parse fails and the picker opens at
            // today.
            final DateFormat format = new SimpleDateFormat("yyyy - MM -  dd");
            // This local Calendar hides the field named date, which is why the following lines
            // reach the TextView through this.date.
            Calendar date = Calendar.getInstance();

            date.setTime(new Date());
            dateMillis = String.valueOf(date.getTimeInMillis());
            this.date.setText(format.format(date.getTimeInMillis()));
            this.date.setOnClickListener(this);
            number = (TextView)findViewById(R.id.europ_booking_number);
            // The count label shows 0 until RestYuyueCountTask returns a value.
            number.setText(getString(R.string.din_one_yuyue_num_txt,String.valueOf(0)));
            meal = (TextView)findViewById(R.id.europ_booking_day);
            meal.setOnClickListener(this);
            style = 1;

            // Sets the title and which buttons are visible for each category; a value matching no
            // case keeps the layout defaults. Category 300 keeps the send button, and 400 shows
            // the intro button only when guideFlag is 1.
            switch (category){
                case 100:
                    tvTitle.setText(getString(R.string.shop_main_title));
                    intro.setVisibility(View.GONE);
                    send.setVisibility(View.GONE);
                    break;
                case 200:
                    tvTitle.setText(getString(R.string.europ_main_restaurant));
                    intro.setVisibility(View.GONE);
                    send.setVisibility(View.GONE);
                    // Only category 200 fetches a count on start, using the current-time
                    // dateMillis set above.
                    new RestYuyueCountTask().execute();
                    break;
                case 300:
                    tvTitle.setText(getString(R.string.booking_museum_title));
                    intro.setVisibility(View.GONE);
                    break;
                case 400:
                    send.setVisibility(View.GONE);
                    if (model.getGuideFlag()==1){
                        intro.setVisibility(View.VISIBLE);
                    }
                    else {
                        intro.setVisibility(View.GONE);
                    }
                    tvTitle.setText(getString(R.string.europ_main_ticket));
                    send.setText(getString(R.string.shop_one_booking_btn_txt));
                    break;
            }

            // Date, count and meal selection only apply to restaurants
            if (category!=200){
                this.date.setVisibility(View.GONE);
                number.setVisibility(View.GONE);
                meal.setVisibility(View.GONE);
            }
            else {
                this.date.setVisibility(View.VISIBLE);
                number.setVisibility(View.VISIBLE);
                meal.setVisibility(View.VISIBLE);
            }
        }

        ImageView backImg = (ImageView)findViewById(R.id.europ_booking_back);
        backImg.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()){
            case R.id.europ_booking_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
                break;
            case R.id.europ_booking_date:
                Calendar calendar = Calendar.getInstance();
                final DateFormat format = new SimpleDateFormat("yyyy - MM -  dd");

                // With an empty label the calendar stays at the current time.
                if (date.getText().toString()==null||date.getText().toString().isEmpty()){

                }else {
                    // A label that cannot be parsed is ignored and the picker opens at the current
                    // time.
                    try {
                        calendar.setTime(format.parse(date.getText().toString()));
                    }catch (ParseException e){

                    }
                }

                new WheelDatePickerDialog(this, calendar, true, new WheelDatePickerDialog.OnDatePickedListener() {
                    @Override
                    public void onCancel(Dialog parent) {
                        parent.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog parent, Calendar value) {
                        parent.dismiss();
                        // Only dates that isValidBookingDate accepts update the label and
                        // dateMillis and trigger a new count request; a rejected date keeps the
                        // previous selection.
                        if (Applications.instance.isValidBookingDate(value)){
                            date.setText(format.format(value.getTime()));
                            dateMillis = String.valueOf(value.getTimeInMillis());
                            new RestYuyueCountTask().execute();
                        }
                        else {
                            Toast.makeText(EuropListItemActivity.this, getString(R.string.select_date_then_curr_date), Toast.LENGTH_LONG).show();
                        }
                    }
                }, getString(R.string.select_dlg_date)).show();
                break;
            case R.id.europ_booking_intro_btn:
                // The intro button hands the model to YuyueMuseumActivity and closes this screen.
                Intent introIntent = new Intent(this, YuyueMuseumActivity.class);
                introIntent.putExtra("model",model);
                startActivity(introIntent);
                finish();
                overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);
                break;
            case R.id.europ_booking_send_btn:
                // The item id goes into the static Applications.bookingItemId before the next
                // screen starts.
                Applications.bookingItemId = model.getId();
                switch (category){
                    case 100:
                        intent = new Intent(this, YuyueShopActivity.class);
                        break;
                    case 200:
                        intent = new Intent(this, YuyueRestActivity.class);
                        // Only the category 200 screen receives the chosen date and meal style as
                        // extras.
                        intent.putExtra("date",dateMillis);
                        intent.putExtra("style",style);
                        break;
                    case 300:
                        intent = new Intent(this, YuyueMuseumActivity.class);
                        break;
                    case 400:
                        intent = new Intent(this, YuyueTicketActivity.class);
                        break;
                }
                intent.putExtra("model",model);
                startActivity(intent);
                // The search result screen is closed unless keepSearchResult is set; the flag is
                // then reset, so it applies to a single booking.
                if (!Applications.keepSearchResult){
                    ((EuropSearchResultActivity) EuropSearchResultActivity.instance).finish();
                }
                Applications.keepSearchResult = false;
                finish();
                overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);
                break;
            case R.id.europ_booking_day:
                // Copies the lunch_dinner array resource into a fixed two-element array, looking
                // the resource up again on each pass.
                String[] meals = new String[2];
                for (int i = 0;i<getResources().getStringArray(R.array.lunch_dinner).length;i++){
                    meals[i] = getResources().getStringArray(R.array.lunch_dinner)[i];
                }
                // Preselects the current meal label, or the first entry when the label is empty.
                String selected = meal.getText().toString()==null||meal.getText().toString().isEmpty()? meals[0] : meal.getText().toString();
                new ListPickerDialog(this, meals, selected, new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onCancel(Dialog parent) {
                        parent.dismiss();
                    }

                    @Override
                    public void onItemSelected(Dialog parent, String value, int index) {
                        parent.dismiss();
                        meal.setText(value);
                        // Maps the 0-based picker index to style, e.g. index 0 gives 1 and index 1
                        // gives 2.
                        style = index + 1;
                    }
                },getString(R.string.select_dlg_rest_date)).show();
                break;
        }
    }

    // Loads the number of restaurant bookings for the selected date
    class RestYuyueCountTask extends AsyncTask<String,Void,Map>{

        @Override
        protected Map doInBackground(String... params) {
            // Posts the common parameters plus "rid" (the model id) and "dt" (dateMillis) to the
            // booking-count URL and returns the reply as a Map.
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(getString(R.string.url_booking_get_rest_yuyue_count), new String[0]);
            Map<String,String> vars = new HashMap<String,String>();
            Applications.instance.addCommonParams(vars);
            vars.put("rid",String.valueOf(model.getId()));
            vars.put("dt",dateMillis);
            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();

            RestTemplate template = new RestTemplate(requestFactory);
            // The JSON converter lets the reply be read into a Map, and the form converter handles
            // the Map of request fields.
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                return template.postForObject(url,vars,Map.class);
            } catch (RestClientException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Map map) {
            if (map == null) {
                return;
            }
            // A reply such as return_code "SUCCESS" with amount 3 sets the label from the string
            // template with 3; any other return_code shows err_code_desc in a toast.
            if (map.get("return_code").toString().equals("SUCCESS")){
                Integer count = (Integer)map.get("amount");
                number.setText(getString(R.string.din_one_yuyue_num_txt,count));
            }
            else {
                Toast.makeText(EuropListItemActivity.this,map.get("err_code_desc").toString(),Toast.LENGTH_LONG).show();
            }
        }
    }
}
