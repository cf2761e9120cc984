/*
 * Runs the main screen: five bottom tabs, each of which swaps a fragment into R.id.center, with a
 * chat-login chain behind them. On creation the stored token and client id are merged into the
 * headers shared by every BaseHttpTask. If a token is stored, loadUserData fetches the profile and
 * then calls loginServer, which gets a chat token and hands it to loginRongY to connect RongIM.
 * The tabs for messages and my doctor need a stored token and otherwise open LogInActivity. The
 * unread-message receiver calls chage, which updates the red point on the messages tab.
 */
package com.jalriza.healthtree.view;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.broadcast.UnReadMsgBroadcastReceicer;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.ProgressDialogUtils;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.view.fragment.HealthSaidFragment;
import com.jalriza.healthtree.view.fragment.MessageCenterFragment;
import com.jalriza.healthtree.view.fragment.MsgReminderFragment;
import com.jalriza.healthtree.view.fragment.MyDoctorFragment;
import com.jalriza.healthtree.view.fragment.PersonalInfoFragment;
import com.jalriza.healthtree.widget.BottomTabItem;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import io.rong.imkit.RCloudContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends BaseActivity implements View.OnClickListener, SettingNewActivity.Logout,
		MsgReminderFragment.SwitchToMyDoctor, UnReadMsgBroadcastReceicer.ChageRedPoint {

	private static final String TAG = "HomeActivity";

	private RequestFactory requestFactory = null;

	private BottomTabItem tab1;
	private BottomTabItem tab2;
	private BottomTabItem tab3;
	private BottomTabItem tab4;
	private BottomTabItem tab5;
	/**
	 * Reassigned before each fragment swap, because a FragmentTransaction can be committed only
	 * once.
	 */
	FragmentTransaction transaction;

	FragmentManager supportFragmentManager;
	/**
	 * Tab code read from the "index" extra: 0 messages, 1 my doctor, 2 consult, 3 health record, 4
	 * personal info. The default 2 opens the consult tab.
	 */
	private int index = 2;// 从通知页传过来的
	public static String IS_SHOW_FLOATING_LAYER = "is_show_floating_layer";
	private RelativeLayout rlFloatingLayer;
	private ImageView ivIdentification;

	private boolean isFromPersonal;

	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	protected void onCreate(Bundle arg0) {
		// Any exception from here on is only printed, so the screen can be left with its tabs or
		// fragment not set up.
		try {
			super.onCreate(arg0);
			Intent intent = getIntent();
			if (intent.hasExtra("index")) {
				index = intent.getIntExtra("index", 2);
			}

			requestFactory = new RequestFactory(this);

			isFromPersonal = getIntent().getBooleanExtra("isFromPersonal", false);

			Map<String,String> header = new HashMap<String,String>();
			// Prefixing with "" turns whatever object the helper returns into a String for the
			// header map.
			header.put("shstoken", "" + sharedHelper.get("shstoken", ""));
			header.put("client", "" + sharedHelper.get("client", ""));

			// Merged into the header map shared by BaseHttpTask, so every request after this one
			// sends the stored token and client.
			BaseHttpTask.getHeaders(this).putAll(header);
			if (hasLogIn()) {
				loadUserData();
			} else {
				hasLocalAccount();
			}
			UnReadMsgBroadcastReceicer.setChageRedPoint(this);
			// requestWindowFeature must run before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_home);
			register(this);
			SettingNewActivity.setLogoutListener(this);
			
			// Needs the content view set above, because it looks up the floating-layer views by
			// id.
			dealFloatingLayer();
			tab1 = (BottomTabItem) findViewById(R.id.tab_doctor_consult);
			tab2 = (BottomTabItem) findViewById(R.id.tab_my_doctor);
			tab3 = (BottomTabItem) findViewById(R.id.tab_health_record);
			tab4 = (BottomTabItem) findViewById(R.id.tab_person_info);
			tab5 = (BottomTabItem) findViewById(R.id.tab_my_message);
			tab1.setOnClickListener(this);
			tab2.setOnClickListener(this);
			tab3.setOnClickListener(this);
			tab4.setOnClickListener(this);
			tab5.setOnClickListener(this);
			setOtherTabsNormal();

			supportFragmentManager = getSupportFragmentManager();
			transaction = supportFragmentManager.beginTransaction();

			// This first fragment is soon replaced, because the performClick below runs onClick,
			// which commits its own replace for the chosen tab.
			if (isFromPersonal != true) {
				MsgReminderFragment msgFragment = new MsgReminderFragment();
				transaction.replace(R.id.center, msgFragment, "msgFragment");
			} else {
				PersonalInfoFragment perInfoFra = new PersonalInfoFragment();
				transaction.replace(R.id.center, perInfoFra, "perInfoFra");
			}
			transaction.commit();

			// With no extra, index stays 2 and the consult tab is clicked. An unknown code clicks
			// nothing.
			switch (index) {
			case 0:
				tab5.performClick();
				break;
			case 1:
				tab2.performClick();
				break;
			case 2:
				tab1.performClick();
				break;
			case 3:
				tab3.performClick();
				break;
			case 4:
				tab4.performClick();
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		index = intent.getIntExtra("index", 2);
		// The array is ordered so that a position equals the tab code used in onCreate. Here an
		// out-of-range code such as 7 falls back to the consult tab instead of doing nothing.
		BottomTabItem[] tabs = { tab5, tab2, tab1, tab3, tab4 };
		(index >= 0 && index < tabs.length ? tabs[index] : tab1).performClick();
	}

	/**
	 * True when a non-empty phone/user name is stored under "usernamephone".
	 */
	private boolean hasLocalAccount() {
		String name = String.valueOf(sharedHelper.get("usernamephone", ""));

		if (name.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Asks the server to allot an account for this device. On success the returned token and
	 * client id go into both the shared headers and preferences, and then the profile is loaded.
	 */
	private void getDefaultUserAccount() {
		requestFactory.raiseRequest(new BaseHttpTask() {
			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult ret = (ShsResult) shs;
					// On a failed result nothing is stored, so hasLogIn stays false.
					if (!ret.isRet())
						return;
					String shstoken = (String) ret.getData();

					Map<String, String> headers = new HashMap<String, String>();
					headers.put("shstoken", shstoken);
					headers.put("client", getClientId());
					setHeader(headers);

					sharedHelper.put(headers);

					// 登录后要获取下用户基本信息
					loadUserData();
				}

			}

			@Override
			public String getUrl() {
				return "http://api.clinic-service.example/patient/passport/allot/user.json";
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("client", getClientId());
				// The client and pathway sent here must equal the ones hashed into key below, or
				// the digest will not match.
				params.put("pathway", "nduo");

				/**
				 * 通过服务器验证身份 key 为MD5加密（盐值+client+pathway）的值小写形式
				 */
				params.put(
						"key",
						DeviceUniqueUtil.strToMD5(
								"KEY_SALT_PLACEHOLDER" + String.valueOf(getClientId()) + String.valueOf("nduo"))
								.toLowerCase());
				return params;
			}
		});
	}

	/**
	 * Builds "android " followed by the device id, with a space between them. Each call recomputes
	 * it, so header and parameter values come out the same.
	 */
	private String getClientId() {
		String value = "android ";
		String id = DeviceUniqueUtil.getDeviceUniqueInfo(this);
		value += id;

		return value;

	}

	// 处理首页悬浮层
	private void dealFloatingLayer() {
		rlFloatingLayer = (RelativeLayout) findViewById(R.id.rl_floating_layer);
		ivIdentification = (ImageView) findViewById(R.id.iv_identification);
		// Tapping the layer or the icon hides it and stores false, so it is not shown again on
		// later launches.
		rlFloatingLayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rlFloatingLayer.setVisibility(View.GONE);
				SharedPreferencesHelper.getInstance(HomeActivity.this).put(IS_SHOW_FLOATING_LAYER, false);
			}
		});

		ivIdentification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rlFloatingLayer.setVisibility(View.GONE);
				SharedPreferencesHelper.getInstance(HomeActivity.this).put(IS_SHOW_FLOATING_LAYER, false);

			}
		});
		// Dims the icon background while pressed and restores full alpha on release or cancel. It
		// returns false so the click listener still runs.
		ivIdentification.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getBackground().setAlpha(133);// 按下
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().setAlpha(255);// 抬起
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.getBackground().setAlpha(255);// 取消
				}

				return false;
			}
		});

		// The stored flag defaults to true, so the layer shows until it is dismissed once.
		if (isShowFloatingLayer()) {
			rlFloatingLayer.setVisibility(View.VISIBLE);
		} else {
			rlFloatingLayer.setVisibility(View.GONE);
		}

	}

	private boolean isShowFloatingLayer() {
		// The stored value is cast to Boolean, so this key must only ever hold a Boolean.
		return (Boolean) SharedPreferencesHelper.getInstance(HomeActivity.this).get(IS_SHOW_FLOATING_LAYER, true);
	}

	/**
	 * Loads the logged-in user's profile. A successful, non-null result is kept through setUser,
	 * its "user" field is saved under "usernamephone", and then the chat login starts.
	 */
	public void loadUserData() {
		requestFactory.raiseRequest(new BaseHttpTask() {
			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						if (result.getData() != null) {
							@SuppressWarnings("unchecked")
							HashMap<String, Object> row = (HashMap<String, Object>) result.getData();
							setUser(row);
							sharedHelper.put("usernamephone", MethodUtils.getValueFormMap("user", "", row));
							loginServer();
						}
					}

				}
			}

			@Override
			public int getHttpId() {
				return 10;
			}

			@Override
			public String getUrl() {
				return ConstantsValue.USER_INFO;
			}

			@Override
			public boolean isCheckVersion() {
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// A new transaction is started for every click and committed at the end. When a login
		// redirect happens it holds no operation.
		transaction = supportFragmentManager.beginTransaction();
		switch (v.getId()) {
		case R.id.tab_doctor_consult:
			Log.i(TAG, "tab_doctor_consult");
			MsgReminderFragment msgFragment = new MsgReminderFragment();
			Bundle args = new Bundle();
			transaction.replace(R.id.center, msgFragment, "msgFragment");
			setOtherTabsNormal();
			tab1.setTabSelected(true);
			break;
		case R.id.tab_my_message:
			// The messages and my doctor tabs need a stored token. Without one, the current
			// fragment and tab highlight stay as they are.
			if (hasLogIn()) {
				MessageCenterFragment personInfomFrag = new MessageCenterFragment();
				transaction.replace(R.id.center, personInfomFrag, "personInfomFrag");
				setOtherTabsNormal();
				tab5.setTabSelected(true);
			} else {
				jumpToLogInPage();
			}
			break;
		case R.id.tab_my_doctor:
			if (hasLogIn()) {
				MyDoctorFragment myDoctorFragment = new MyDoctorFragment();
				transaction.replace(R.id.center, myDoctorFragment, "myDoctorFragment");
				setOtherTabsNormal();
				tab2.setTabSelected(true);
			} else {
				jumpToLogInPage();
			}
			break;
		case R.id.tab_health_record:
			HealthSaidFragment healthSaidFragment = new HealthSaidFragment();
			transaction.replace(R.id.center, healthSaidFragment, "healthRecordFragment");
			setOtherTabsNormal();
			tab3.setTabSelected(true);
			break;
		case R.id.tab_person_info:
			PersonalInfoFragment personInfoFrag = new PersonalInfoFragment();
			transaction.replace(R.id.center, personInfoFrag, "personInfoFrag");
			setOtherTabsNormal();
			tab4.setTabSelected(true);
			break;

		default:
			break;
		}
		transaction.commit();
	}

	/**
	 * Logged in means only that a non-empty "shstoken" is stored. The token is not checked with
	 * the server.
	 */
	private boolean hasLogIn() {
		String token = String.valueOf(sharedHelper.get("shstoken", ""));
		if (token.equals("")) {
			return false;
		}
		return true;
	}

	private void jumpToLogInPage() {
		Intent intent = new Intent(this, LogInActivity.class);
		startActivity(intent);
	}

	/**
	 * Clears all five tabs, including the one the caller is about to select, so exactly one ends
	 * up highlighted.
	 */
	private void setOtherTabsNormal() {
		tab1.setTabSelected(false);
		tab2.setTabSelected(false);
		tab3.setTabSelected(false);
		tab4.setTabSelected(false);
		tab5.setTabSelected(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the first fragment in the manager's list is asked. If it implements BackClicked
			// and returns true, the back press is consumed; otherwise the activity finishes.
			Fragment f = supportFragmentManager.getFragments().get(0);
			if (f != null && f instanceof BackClicked) {
				LogUtils.showLog("is back Clicked");
				BackClicked backClicked = (BackClicked) f;
				if (backClicked.onBackClicked()) {
					return true;
				}
			}
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void logout() {
		Intent intent = new Intent(this, LogInActivity.class);
		intent.putExtra("firstLogIn", false);
		startActivity(intent);
		finish();
	}

	// 由消息提醒到我的医生
	@Override
	public void switchNow() {
		// Does the same as a tap on the my doctor tab, but skips the login check.
		transaction = supportFragmentManager.beginTransaction();
		MyDoctorFragment myDoctorFragment = new MyDoctorFragment();
		transaction.replace(R.id.center, myDoctorFragment, "myDoctorFragment");
		setOtherTabsNormal();
		tab2.setTabSelected(true);
		transaction.commit();

	}

	public void loginServer() {
		try {
			// Cancels the notification with id 0 before connecting. A failure there is printed and
			// does not stop the chat login.
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The user id is read once and captured for the request URL below. A failure to get it
			// ends in the catch, with no service start or request.
			final String userId = getUser_2().getId();

			// When the chat context exists and reports status 0, the method returns before
			// starting the service or requesting a token.
			if (RCloudContext.getInstance() != null && RCloudContext.getInstance().getCurrentConnStatus() == 0)
				return;

			Intent intent = new Intent("com.jalriza.healthtree.service.RongYDataService");
			// setPackage limits the action intent to this app, which Android needs before
			// startService accepts it.
			intent.setPackage(getPackageName());
			startService(intent);

			requestFactory.raiseRequest(new BaseHttpTask() {
				@Override
				public void onResponse(Object shs) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						loginRongY(MethodUtils.getValueFormMap("token", "", (HashMap<String, Object>) result.getData()));
					}
				}

				@Override
				public String getUrl() {
					return String.format("http://api.clinic-service.example/patient/chat/token.json?id=%s",
							userId);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void loginRongY(String token) {
		try {
			// A null or empty token does nothing. Otherwise the token is saved as "rongToken" and
			// a progress dialog is shown until the connect callback fires.
			if(token!=null && !token.equals("")){
				sharedHelper.put("rongToken", token);
				ProgressDialogUtils.showProgressDialog(HomeActivity.this);
				RongIM.connect(token, new RongIMClient.ConnectCallback() {
					@Override
					public void onSuccess(String s) {
						Log.e("rong", "Login successfully.");
						ProgressDialogUtils.dismissProgressDialog();
					}
	
					@Override
					public void onError(RongIMClient.ConnectCallback.ErrorCode errorCode) {
						Log.e("rong", "Login failed.");
						ProgressDialogUtils.dismissProgressDialog();
					}
	
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** 使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void chage() {
		loadData();
	}

	/**
	 * The red point reflects the sum of unread private, group and system conversations. For
	 * example, 0 + 2 + 0 = 2 shows it, and it stays hidden when logged out or when RongIM has no
	 * instance.
	 */
	public void loadData() {
		if (!hasLogIn()) {
			tab5.hidenRedPoint();
		} else if (RongIM.getInstance() != null) {
			int count = RongIM.getInstance().getUnreadCount(RongIMClient.ConversationType.PRIVATE)
					+ RongIM.getInstance().getUnreadCount(RongIMClient.ConversationType.GROUP)
					+ RongIM.getInstance().getUnreadCount(RongIMClient.ConversationType.SYSTEM);
			if (count > 0) {
				tab5.showRedPoint();
			} else {
				tab5.hidenRedPoint();
			}
		} else {
			tab5.hidenRedPoint();
		}
	}

	public static final int REQUEST_LOG_OUT = 239;

}
