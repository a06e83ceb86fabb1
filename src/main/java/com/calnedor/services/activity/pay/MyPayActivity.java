/*
 * Lets the user pay for a booking or order, named by the "bid" or "sn" intent extra, through
 * Alipay or WeChat Pay chosen from a list. AliPayInfoTask, run on start and on each pick of row 0,
 * fills the Alipay fields that pay() signs and hands to PayTask on a worker thread; handler then
 * receives the result on the main thread and opens the success or failure screen. Picking row 1
 * runs WxPayInfoTask, whose config becomes wxOrder through registerWxApp; confirming then runs
 * WxOrderSubmitTask, which posts the order XML and sends a signed PayReq. payMethod, set by the
 * list click, decides which flow confirm starts.
 */
package com.calnedor.services.activity.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.calnedor.services.R;
import com.calnedor.services.adapter.BookingPayListAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.ReportLine;
import com.calnedor.services.utils.alipay.AlipayResult;
import com.calnedor.services.utils.alipay.AlipaySigner;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.network.NetworkUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import json.JsonParser;

public class MyPayActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Index of the selected row in methodList: 0 runs the Alipay flow and 1 the WeChat flow on
	 * confirm. It starts at 0, so confirming without a list click uses Alipay.
	 */
	private int payMethod = 0;
	/**
	 * Drawable resource ids read from the pay_img array by loadPayImages, one per list row, and
	 * handed to the adapter.
	 */
	private int[] payImageIds;
	private ListView methodList;
	private BookingPayListAdapter methodAdapter;
	private Button confirmButton;
	private Button repayButton;
	private TextView priceText;
	
	/**
	 * The Alipay fields below are set only in AliPayInfoTask.onPostExecute from the server's
	 * pay_info map; pay() refuses to run while partner or privateKey is null or empty.
	 */
	private String partner;
	private String privateKey;
	private String publicKey;
	private String subject;
	private String body;
	private String price;
	private String orderInfo;
	private String signType;
	/**
	 * Order identity from the launching intent. When orderSn is non-null it takes precedence over
	 * bookingId in both info requests.
	 */
	private String bookingId;
	private String orderSn;
	
	/**
	 * Message codes for handler: SDK_PAY_FLAG carries the result string from PayTask.pay, and
	 * SDK_CHECK_FLAG the boolean from checkAccountIfExist.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	
	/**
	 * Kept so that the success screen can close this activity.
	 */
	public static Activity currentActivity;
	
	/**
	 * Created during construction on the main thread, so the messages posted by the pay() and
	 * check() worker threads are handled on the UI thread, where views and startActivity may be
	 * used.
	 */
	private Handler handler = new Handler() {
        @SuppressWarnings("unused")
		public void handleMessage(Message msg) {
            switch (msg.what) {
            case SDK_PAY_FLAG: {
				// AlipayResult splits the raw PayTask string; only the status it extracts picks
				// the branch below.
				AlipayResult payResult = new AlipayResult((String) msg.obj);
                // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                String resultInfo = payResult.getResult();
                String resultStatus = payResult.getResultStatus();

                // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                if (TextUtils.equals(resultStatus, "9000")) {
                	// Re-enables the buttons that onClick disabled before calling pay().
                	confirmButton.setEnabled(true);
        			repayButton.setEnabled(true);
                	
                	Intent intent = new Intent(MyPayActivity.this, MyPaySuccessActivity.class);
        			// The price from the last AliPayInfoTask reply is passed as the "pay" extra
        			// for the success text.
        			intent.putExtra("pay", price);
        			startActivity(intent);
        			
        			finish();
        			// overridePendingTransition applies to the startActivity and finish calls just
        			// made, so it has to follow them.
        			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                } else {
                    // 判断resultStatus 为非“9000”则代表可能支付失败
                    // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                    if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(MyPayActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        
                        // The buttons stay disabled while the status is pending, so the user
                        // cannot start a second payment before the result is known.
                        confirmButton.setEnabled(false);
            			repayButton.setEnabled(false);
                    } else {
                        // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                        Intent intent = new Intent(MyPayActivity.this, MyPayFailuerActivity.class);
            			startActivity(intent);
            			
            			finish();
            			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    }
                }
                break;
            }
            case SDK_CHECK_FLAG: {
                // msg.obj is the Boolean from checkAccountIfExist, and string concatenation shows
                // it as true or false.
                Toast.makeText(MyPayActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                break;
            }
            default:
                break;
            }
        };
    };
    
    private IWXAPI wxApi;
    private ReportLine wxOrder;
    private Map<String, String> prepayResult;
    
    /**
     * Wraps each map entry as <key>value</key> inside a single <xml> element, in the map's
     * iteration order. Values are appended verbatim, and a null value becomes the text null.
     * Example: {appid=a, body=b} gives <xml><appid>a</appid><body>b</body></xml>.
     */
    private String buildXml(Map<String, String> rootMap) {
		StringBuilder bodyBuilder = new StringBuilder();
		bodyBuilder.append("<xml>");
		for (String rootKey : rootMap.keySet()) {
			bodyBuilder.append("<" + rootKey + ">");
			bodyBuilder.append(rootMap.get(rootKey));
			bodyBuilder.append("</" + rootKey + ">");
		}
		bodyBuilder.append("</xml>");
		return bodyBuilder.toString();
	}
    
    /**
     * Posts the WeChat unified-order XML off the main thread. Back on the main thread it stores
     * the parsed reply in prepayResult and calls sendWxPayRequest. It needs wxOrder to be filled
     * by registerWxApp first.
     */
    private class WxOrderSubmitTask extends AsyncTask<Void, Void, Map<String, String>> {
    	private LoadingDialog progressDialog;
    	
		@Override
		protected Map<String, String> doInBackground(Void... params) {
			String submitUrl = getString(R.string.wx_unified_order_url);
			// buildWxOrderXml returns null if building or signing throws.
			String xmlBody = buildWxOrderXml();
			Log.e("orion", xmlBody);
			byte[] contentBytes = NetworkUtils.postJson(submitUrl, xmlBody);
			// The reply bytes are decoded with the platform default charset.
			String contentText = new String(contentBytes);
			Log.e("content", contentText);
			Map<String, String> resultMap = NetworkUtils.parseXml(contentText);
			return resultMap;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Map<String, String> result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			String returnCode = result.get("return_code");
			// Only a return_code of exactly FAIL stops the flow, and nothing is shown to the user
			// in that case. Any other value stores the reply and sends the pay request.
			if (!returnCode.equals("FAIL")) {
				prepayResult = result;
				sendWxPayRequest();
			}
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MyPayActivity.this);
			progressDialog.show();
		}
	}
    
    /**
     * Fetches this order's Alipay parameters from the app server and copies them into the
     * activity's Alipay fields. It runs on create and again on every pick of row 0.
     */
    class AliPayInfoTask extends AsyncTask<String, Void, Map> {
    	LoadingDialog progressDialog;
    	
		@Override
		protected Map doInBackground(String... params) {
			String taskUrl = Applications.buildUrl(getString(R.string.url_ail_pay_get_info), new String[0]);
			Map postData = new HashMap();
			Applications.instance.addCommonParams(postData);
			postData.put("uid", Applications.preferenceStore.get("uid"));
			// A serial number wins: type=sn with orderSn; otherwise type=type with bookingId.
			if (orderSn != null) {
				postData.put("type", "sn");
				postData.put("bid", orderSn);
			} else {
				postData.put("type", "type");
				postData.put("bid", bookingId);
			}
			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemp = new RestTemplate(requestFactory);
			// Adds the Jackson JSON and form converters to the template so that the reply can be
			// read into a Map.
			restTemp.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemp.getMessageConverters().add(new FormHttpMessageConverter());
			
			Map result = null;
			try {
				// A RestClientException is logged and leaves result null, which onPostExecute
				// reports as a network problem.
				result = restTemp.postForObject(taskUrl, postData, Map.class);
			} catch (RestClientException e) {
				Log.e("AliPayInfoTask", "pay info request failed", e);
			}
			return result;
		}

		/**
		 * Runs on the main thread. A return_code of SUCCESS copies the pay_info entries into
		 * fields, any other code toasts err_code_desc, and a null result toasts the network
		 * message.
		 */
		protected void onPostExecute(Map taskResult) {
			progressDialog.dismiss();
			if (taskResult != null) {
				if (taskResult.get("return_code").toString().equals("SUCCESS")) {
					Map payInfoMap = (Map) taskResult.get("pay_info");
					partner = (String) payInfoMap.get("pt");
					publicKey = (String) payInfoMap.get("pub");
					privateKey = (String) payInfoMap.get("priv");
					orderInfo = (String) payInfoMap.get("order_info");
					signType = (String) payInfoMap.get("sign_type");
					subject = (String) payInfoMap.get("subject");
					body = (String) payInfoMap.get("body");
					price = (String) payInfoMap.get("price");
					// The price label changes only for a non-empty price; otherwise it keeps its
					// previous text.
					if (price != null && !price.isEmpty()) {
						priceText.setText(price);
					}
				} else {
					Toast.makeText(MyPayActivity.this, (String) taskResult.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(MyPayActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MyPayActivity.this);
			progressDialog.show();
		}
    }
    
    /**
     * Fetches this order's WeChat Pay settings. The server's data field is decoded by
     * Applications.decode and parsed as JSON before registerWxApp turns it into wxOrder. It sends
     * cat instead of type to choose between sn and booking id.
     */
    class WxPayInfoTask extends AsyncTask<String, Void, Map> {
    	LoadingDialog progressDialog;
    	
		@Override
		protected Map doInBackground(String... params) {
			String taskUrl = Applications.buildUrl(getString(R.string.url_weixin_pay_get_info), new String[0]);
			Map postData = new HashMap();
			Applications.instance.addCommonParams(postData);
			postData.put("uid", Applications.preferenceStore.get("uid"));
			if (orderSn != null) {
				postData.put("cat", "sn");
				postData.put("bid", orderSn);
			} else {
				postData.put("cat", "type");
				postData.put("bid", bookingId);
			}
			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemp = new RestTemplate(requestFactory);
			restTemp.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemp.getMessageConverters().add(new FormHttpMessageConverter());
			
			Map result = null;
			try {
				result = restTemp.postForObject(taskUrl, postData, Map.class);
			} catch (RestClientException e) {
			}
			return result;
		}

		protected void onPostExecute(Map taskResult) {
			progressDialog.dismiss();
			if (taskResult != null) {
				// Unlike the Alipay task, a return_code other than SUCCESS shows no message.
				if (taskResult.get("return_code").toString().equals("SUCCESS")) {
					String rawQueryConfig = (String) taskResult.get("data");
					String clearQueryConfig = Applications.instance.decode(rawQueryConfig);
					@SuppressWarnings("unchecked")
					Map paramMap = JsonParser.fromJson(clearQueryConfig, Map.class);
					registerWxApp(paramMap);
				}
			} else {
				Toast.makeText(MyPayActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MyPayActivity.this);
			progressDialog.show();
		}
    }
    
    /**
     * Copies the resource ids out of the typed array, using 0 for entries that are not resources.
     * The array is then recycled, as TypedArray requires.
     */
    private void loadPayImages() {
		TypedArray ta = getResources().obtainTypedArray(R.array.pay_img);
		this.payImageIds = new int[ta.length()];
		for (int i = 0; i < ta.length(); i++) {
			payImageIds[i] = ta.getResourceId(i, 0);
		}
		ta.recycle();
	}
    
    /**
     * Builds wxOrder from the decoded server config. It stores the app id under app_id in
     * preferenceStore and the fee in Applications.wxTotalFee, then registers the app id with wxApi
     * so that sendReq can reach the WeChat app.
     */
    private void registerWxApp(Map paramMap) {
    	wxOrder = new ReportLine();
		wxOrder.setAppId((String) paramMap.get("wx_appid"));
		
		Applications.preferenceStore.put("app_id", (String) paramMap.get("wx_appid"));
		
		String wxbody = (String) paramMap.get("wx_body");
		try {
			// Turns the body's characters back into ISO-8859-1 bytes and decodes them with the
			// default charset. When that default is UTF-8, this restores text whose UTF-8 bytes
			// had been read as Latin-1.
			wxOrder.setBody(new String(wxbody.getBytes("iso8859-1")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String notifyUrl = (String) paramMap.get("wx_notify_url");
		wxOrder.setNotifyUrl(notifyUrl);
		
		// The trade number is the current epoch time in milliseconds, so each call to
		// registerWxApp makes a new one.
		wxOrder.setTradeNo(String.valueOf(System.currentTimeMillis()));
		
		wxOrder.setPartnerId((String) paramMap.get("wx_pay_partner"));
		
		wxOrder.setPartnerKey((String) paramMap.get("wx_pay_partner_key"));
		
		wxOrder.setSecret((String) paramMap.get("wx_secrete"));
		
		wxOrder.setOrderSn((String) paramMap.get("sn"));
		
		String tt= (String) paramMap.get("wx_total_fee");
		Applications.wxTotalFee=tt;
		// The round trip through int rejects a non-integer fee with NumberFormatException and
		// normalizes the text; for example, "0100" becomes "100".
		int fee = Integer.parseInt(tt);
		wxOrder.setTotalFee(String.valueOf(fee));
		wxApi.registerApp(wxOrder.getAppId());
    }
    
    /**
     * Builds the signed unified-order XML from wxOrder. The LinkedHashMap keeps the keys in the
     * alphabetical order they are inserted in. The sign is computed over those nine fields and
     * added last, so it does not cover itself. Any exception is logged and the method returns
     * null.
     */
    private String buildWxOrderXml() {
		String orderXml = null;
		try {
			String nonceStr = NetworkUtils.randomNonce();
			
			List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("appid", wxOrder.getAppId());
			map.put("body", wxOrder.getBody());
			map.put("mch_id", wxOrder.getPartnerId());
			map.put("nonce_str", nonceStr);
			map.put("notify_url", wxOrder.getNotifyUrl());
			map.put("out_trade_no", wxOrder.getTradeNo());
			map.put("spbill_create_ip", "192.168.1.10");
			map.put("total_fee", wxOrder.getTotalFee());
			map.put("trade_type", "APP");
			String sign = NetworkUtils.signMap(map,wxOrder.getPartnerKey());//签名

			map.put("sign", sign);
			orderXml = buildXml(map);

		} catch (Exception e) {
			Log.e("error1", e.getMessage());
		}
		return orderXml;
	}
    
	/**
	 * Builds the client pay request from the prepay_id in the unified-order reply. The signed list
	 * has alphabetical lowercase keys that mirror the PayReq fields, and it is signed with the
	 * partner key. The nonce and the timestamp in seconds are generated fresh here, separate from
	 * those in the order XML.
	 */
	private void sendWxPayRequest() {
    	PayReq req = new PayReq();
		req.appId = wxOrder.getAppId();
		req.partnerId = wxOrder.getPartnerId();
		req.prepayId = prepayResult.get("prepay_id");
		req.packageValue = "Sign=WXPay";
		req.nonceStr = NetworkUtils.randomNonce();
		req.timeStamp = String.valueOf(NetworkUtils.currentTimeSeconds());
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
		req.sign = NetworkUtils.signParams(signParams, wxOrder.getPartnerKey());
		
		Log.e("orion", signParams.toString());
		wxApi.sendReq(req);
	}
    
    /**
     * sign the order info. 对订单信息进行签名
     * 
     * @param content
     *            待签名订单信息
     */
    public String signWithPrivateKey(String content) {
        // Uses the privateKey received from AliPayInfoTask.
        return AlipaySigner.sign(content, privateKey);
    }

    /**
     * get the sign type we use. 获取签名方式
     * 
     */
    public String getSignType() {
        // The returned text is appended as the last parameter of the signed order string in pay().
        return "sign_type=\"RSA\"";
    }

    /**
     * Calls checkAccountIfExist on a new thread and sends the boolean back through handler as
     * SDK_CHECK_FLAG.
     */
    public void check(View v) {
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask payTask = new PayTask(MyPayActivity.this);
                // 调用查询接口，获取查询结果
                boolean isExist = payTask.checkAccountIfExist();
                Message msg = new Message();
                msg.what = SDK_CHECK_FLAG;
                msg.obj = isExist;
                handler.sendMessage(msg);
            }
        };

        Thread checkThread = new Thread(checkRunnable);
        checkThread.start();
    }

    /**
     * pay the order. 进行支付
     */
    public void pay(View view) {
    	// 选中支付宝支付
        if (partner == null || partner.length() <= 0
                || privateKey == null || privateKey.length() <= 0) {
            // These fields stay empty until an AliPayInfoTask reply succeeds; confirming this
            // dialog finishes the activity.
            new AlertDialog.Builder(this)
                    .setTitle("警告")
                    .setMessage("需要配置PARTNER | RSA_PRIVATE| SELLER")
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialoginterface, int i) {
                                    finish();
                                }
                            }).show();
            return;
        }

        // 对订单做RSA 签名
        String sign = signWithPrivateKey(orderInfo);
        try {
            // 仅需对sign 做URL编码
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // 完整的符合支付宝参数规范的订单信息
        final String signed = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask payTask = new PayTask(MyPayActivity.this);
                // 调用支付接口，获取支付结果
                String result = payTask.pay(signed);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        // The result string comes back to the main thread through handler as SDK_PAY_FLAG.
        payThread.start();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_booking_pay_back:
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case R.id.my_booking_pay_repay:
			// The stored pdate value fills both placeholders of the repay message.
			String payDate = (String) Applications.preferenceStore.get("pdate");
			AlertDialog.Builder alInfo = new AlertDialog.Builder(this);
			alInfo.setMessage(getString(R.string.my_booking_repay_contents, payDate, payDate)).setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							return;
						}
					}).setNegativeButton(R.string.no1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
							overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
						}
					});
			AlertDialog al = alInfo.create();
			al.setTitle(getString(R.string.my_booking_repay_btn));
			al.show();
			break;
		case R.id.my_booking_pay_confirm:
			switch (payMethod) {
        	// Alipay: the buttons are disabled before pay() and are re-enabled only by a 9000
        	// result. pay() ignores its View argument, so a fresh View is passed.
        	case 0:
        		confirmButton.setEnabled(false);
    			repayButton.setEnabled(false);
        		pay(new View(this));
        		break;
        	case 1:
        		// WeChat: this needs wxOrder from an earlier pick of row 1. A new task is created
        		// each time because an AsyncTask can run only once.
        		WxOrderSubmitTask orderTask = new WxOrderSubmitTask();
        		orderTask.execute();
        		break;
        	default:
        		break;
        	}
			break;
		default:
			break;
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_pay);
		currentActivity = this;
		LinearLayout layout = (LinearLayout) findViewById(R.id.my_booking_pay_title_layout);
		Applications.instance.setupTitleLayout(layout);
		// wxApi must exist before any WxPayInfoTask result reaches registerWxApp, which registers
		// the app id on it.
		wxApi = WXAPIFactory.createWXAPI(MyPayActivity.this, "YOUR_WX_APP_ID");
		
		Intent intent = getIntent();
		bookingId = intent.getStringExtra("bid");
		orderSn = intent.getStringExtra("sn");
		
		// Without a network, the list, price label and buttons are never looked up or wired, so
		// only the back button works.
		if (!Applications.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		} else {
			loadPayImages();
			
			methodList = (ListView) findViewById(R.id.my_booking_method_list);
			methodAdapter = new BookingPayListAdapter(this, this.payImageIds);
			methodList.setAdapter(methodAdapter);
			methodList.setOnItemClickListener(this);
			
			priceText = (TextView) findViewById(R.id.my_booking_pay_price);
			
			confirmButton = (Button) findViewById(R.id.my_booking_pay_confirm);
			confirmButton.setOnClickListener(this);
			
			repayButton = (Button) findViewById(R.id.my_booking_pay_repay);
			repayButton.setOnClickListener(this);
			
			// Alipay is the default method, so its parameters are fetched at once.
			AliPayInfoTask task = new AliPayInfoTask();
			task.execute();
		}
		// The back button is wired in both branches.
		ImageView backBtn = (ImageView) findViewById(R.id.my_booking_pay_back);
		backBtn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared here and set in onResume, so the flag stays true while the activity is paused.
		Applications.payActivityActive = false;
	}

	@Override
	public void onItemClick(AdapterView<?> list, View item, int position, long id) {
		// The position becomes payMethod directly; rows beyond 1 can be selected but make confirm
		// do nothing.
		methodAdapter.setSelectedPosition(position);
		payMethod = position;
		switch (position) {
		case 0:
			AliPayInfoTask task = new AliPayInfoTask();
			task.execute();
			break;
		case 1:
			// Row 1 shows this dialog and starts the WeChat info fetch. Row 0 fetches the Alipay
			// info again on every pick.
			NetworkUtils.showNfcSettingsDialog(MyPayActivity.this);
			WxPayInfoTask wxTask = new WxPayInfoTask();
			wxTask.execute();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Applications.payActivityActive = true;
	}
}
