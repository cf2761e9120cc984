/*
 * Runs the sign-in screen: a username-or-phone and password form, WeChat and QQ sign-in through
 * the social SDK, and links to other sign-in, recovery and registration screens. When the
 * password, WeChat or QQ request succeeds, the returned shstoken and client id become the request
 * headers. loadUserData then fetches the profile, loginServer asks for a chat token, and
 * loginRongY connects the chat client before logInSuccessJumpToOtherPage leaves the screen. Social
 * sign-ins that the server answers with a specific error code are handed to LogInPerfectActivity,
 * whose result arrives in onActivityResult. The firstLogIn extra, read once in onCreate, decides
 * whether leaving returns a result or opens the home screen.
 */
package com.jalriza.healthtree.view;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.Base64Utils;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.jalriza.healthtree.toolbox.LogUtil;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.ProgressDialogUtils;
import com.jalriza.healthtree.toolbox.ShareUtils;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import io.rong.imkit.RCloudContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Description:登录
 */
public class LogInActivity extends BaseActivity
{
	private CNavigationBar cnb_titlebar;
	private EditText etPhone;
	private EditText etPassword;
	private Button btnLogIn;
	private Button btnLoginNewAccount;
	private TextView tvYkhLogIn;
	private TextView tvForgetPassword;
	private LinearLayout llWeixin;
	private LinearLayout llWeibo;
	private LinearLayout llQq;
    private ShareUtils shareUtils;
	private SharedPreferencesHelper helper;
	/**
	 * True means this screen was opened for a result, so a finished sign-in sets RESULT_OK and
	 * closes; false means it opens HomeActivity instead. onCreate sets it from the "firstLogIn"
	 * extra, which defaults to true.
	 */
	private boolean firstLogIn;
	/**
	 * Request codes for screens started for a result; onActivityResult matches them to decide
	 * which returns count as a finished sign-in.
	 */
	private static final int REQ_FOR_WEIXIN_LOGIN=255;
	private static final int REQ_FOR_QQ_LOGIN=254;
	private static final int REQ_FOR_YKH_LOGIN=253;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_log_in);
			// A missing extra yields true, so a plain launch behaves as a screen started for a
			// result.
			firstLogIn = getIntent().getBooleanExtra("firstLogIn", true);
			helper = SharedPreferencesHelper.getInstance(LogInActivity.this);
			findViews();
			addListener();
			// WeChat and QQ are registered with the SDK controller here, before any click can
			// reach weiXinLogin or qqLogIn, which both use the same controller.
			shareUtils=new ShareUtils(this);
			shareUtils.addToShared(SHARE_MEDIA.WEIXIN,false, null, null, null, null);
			shareUtils.addToShared(SHARE_MEDIA.QQ,false, null, null, null, null);
		}catch (Exception e){
			e.printStackTrace();
		}
    }
    private void initView() {

    }
    @Override
    protected void onResume() {
        super.onResume();
        initView();
        // Clears any progress dialog still shown when the screen comes back, for example after
        // leaving it during WeChat authorisation.
        ProgressDialogUtils.dismissProgressDialog();
    }

    /**
     * Builds the "client" header sent with every request from this screen: the fixed prefix
     * "android " followed by the device id, so an id of "abc" gives "android abc".
     */
    public String getClientId() {
        String client = "android ";
        String unique = DeviceUniqueUtil.getDeviceUniqueInfo(this);
        client += unique;
        return client;
    }

	private void addListener() {
        cnb_titlebar.getLlRight().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The title bar's right button leads to FastLogInActivity, which receives the same
				// firstLogIn value so it can finish the same way.
				Intent intent=new Intent(mActivity, FastLogInActivity.class);
				intent.putExtra("firstLogIn",firstLogIn);
				startActivity(intent);
			}
		});
		 btnLogIn.setOnClickListener(clickListener);
		 tvYkhLogIn.setOnClickListener(clickListener);
		 tvForgetPassword.setOnClickListener(clickListener);
		 btnLoginNewAccount.setOnClickListener(clickListener);
		 llWeixin.setOnClickListener(clickListener);
		 llWeibo.setOnClickListener(clickListener);
		 llQq.setOnClickListener(clickListener);
	}
	private void findViews() {
        cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etPassword = (EditText) findViewById(R.id.etPassword);
        btnLogIn = (Button) findViewById(R.id.btnLogIn);
        tvYkhLogIn = (TextView) findViewById(R.id.tvYkhLogIn);
        tvForgetPassword = (TextView) findViewById(R.id.tvForgetPassword);
        btnLoginNewAccount = (Button) findViewById(R.id.btnLoginNewAccount);
        llWeixin = (LinearLayout) findViewById(R.id.llWeixin);
        llWeibo = (LinearLayout) findViewById(R.id.llWeibo);
        llQq = (LinearLayout) findViewById(R.id.llQq);
        // Prefills the phone field with the last name saved after passing validation; the
        // empty-string concatenation turns the stored value into text and shows nothing when none
        // was saved.
        etPhone.setText(""+ SharedPreferencesHelper.getInstance(LogInActivity.this).get("usernamephone", ""));

    }

	/**
	 * One listener serves every clickable view and picks the action by view id; the intent field
	 * is reused by each case that opens another screen.
	 */
	private View.OnClickListener clickListener=new View.OnClickListener() {
		Intent intent;
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnLogIn:
                    // The typed values go into the phone and password fields rather than locals,
                    // because the request built in logIn reads them later, when its headers are
                    // requested.
                    phone = etPhone.getText().toString();
					password = etPassword.getText().toString();
					if (TextUtils.isEmpty(phone)) {
						Toast.makeText(mActivity, "请输入用户名或手机号码", Toast.LENGTH_SHORT).show();
						etPhone.requestFocus();
					} else if (TextUtils.isEmpty(password)) {
						Toast.makeText(mActivity, "请输入密码", Toast.LENGTH_SHORT).show();
						etPassword.requestFocus();
					}else if(MethodUtils.isAllNumber(phone)&&!MethodUtils.isMobile(phone)){
						toast("您输入的用户名或手机号码不正确，请重新输入");
						etPhone.requestFocus();
					}else if(!MethodUtils.isFitPassword(password)){
						toast("您的密码不正确，请重新输入");
						etPassword.requestFocus();
					}else{
						// The name is stored only after every check passes, so findViews prefills
						// only names that were accepted.
						SharedPreferencesHelper.getInstance(mActivity).put("usernamephone", phone);
						logIn();
					}
					break;
				case R.id.tvYkhLogIn:
					intent = new Intent(mActivity, YkhlogInActivity.class);
					// Started for a result so that a RESULT_OK return from YkhlogInActivity
					// finishes this screen through onActivityResult.
					startActivityForResult(intent,REQ_FOR_YKH_LOGIN);
					break;
				case R.id.tvForgetPassword:
					intent = new Intent(mActivity, PasswordRecoverActivity.class);
					startActivity(intent);
					break;
				case R.id.btnLoginNewAccount:
					intent = new Intent(mActivity, LoginNewAccountActivity.class);
					startActivity(intent);
					
					break;
				case R.id.llWeixin:
					weiXinLogin();
					break;
				case R.id.llQq:
                    qqLogIn();
					break;
				default:
					break;
			}
		}
	};
	private String password;
	private String phone;
	/**
	 * Sends the form values as HTTP Basic credentials; on a successful result the token in the
	 * data becomes the session header and the chain continues with loadUserData, while any other
	 * result leaves the screen as it is.
	 */
	private void logIn() {
        requestFactory.raiseRequest(new BaseHttpTask() {

			@Override
			public void onResponse(Object result) {
				if(result instanceof ShsResult){
					ShsResult shsresult=(ShsResult) result;
					if(shsresult.isRet()){
						String shstoken=(String) shsresult.getData();
						Map<String, String> headers=new HashMap<String, String>();
						headers.put("shstoken", shstoken);
						headers.put("client", getClientId());
						setHeader(headers);
						// preUsername is written only on this password path; the WeChat and QQ
						// paths store just the headers.
						helper.put("preUsername", phone);
						helper.put(headers);
						loadUserData();
					}
				}
			}

			@Override
			public String getUrl() {
				return "https://api.patientapp.example/healthtree-patient/passport/login.json";
			}

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers=new HashMap<String, String>();
				// The header is "Basic " followed by the Base64 of name, a colon and password, so
				// the name "user" and password "pw" encode the text "user:pw".
				headers.put("Authorization", "Basic "+new String(Base64Utils.encode((phone+":"+password).getBytes())));
				headers.put("client", getClientId());
				return headers;
			}

			@Override
			public int getHttpId() {
				return 18;
			}
			@Override
			public boolean isCheckVersion() {
				return false;
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtil.showLog("LogIn........onNewIntent");
		boolean resetPassword=intent.getBooleanExtra("resetPassword", false);
		if(!resetPassword){
			logInSuccessJumpToOtherPage();
		}
	}
	/**
	 * 微信授权登录
	 */
    public void weiXinLogin()
    {
    	// The dialog shown here is dismissed on an SDK error, when platform info arrives, or by
    	// onResume when the screen is shown again.
    	ProgressDialogUtils.showProgressDialog(this);
        shareUtils.getmController().doOauthVerify(LogInActivity.this, SHARE_MEDIA.WEIXIN,
                new SocializeListeners.UMAuthListener()
                {
                    @Override
                    public void onStart(SHARE_MEDIA share_media)
                    {
                    }

                    @Override
                    public void onError(SocializeException e, SHARE_MEDIA share_media)
                    {
                    	ProgressDialogUtils.dismissProgressDialog();
                    }

                    @Override
                    public void onComplete(Bundle value, final SHARE_MEDIA share_media)
                    {
                    	shareUtils.getmController().getPlatformInfo(mActivity, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
    						
    						@Override
    						public void onStart() {
    							
    						}
    						@Override
    						public void onComplete(int status, Map<String, Object> info) {
    							 ProgressDialogUtils.dismissProgressDialog();
    							if (info==null||info.size()<=0) {
    								toast("微信获取信息失败");
    								return ;
    							}
    							// The SDK's map is copied into a HashMap, which is Serializable,
    							// so it can be passed later as an Intent extra to
    							// LogInPerfectActivity; the final copy is also what the inner
    							// request captures.
    							final HashMap<String, Object> map=new HashMap<String, Object>();
    							for (Map.Entry<String, Object> entry : info.entrySet()) {
    								map.put(entry.getKey(), entry.getValue());
    							}

    							LogUtils.showLog(map.toString());
    							final String openid=MethodUtils.getValueFormMap("openid", "", map);
    							// Without an openid the server cannot be asked, so the flow stops
    							// here with a message.
    							if (openid.equals("")) {
    								toast("微信获取信息失败");
    								return;
    							}
    							requestFactory.raiseRequest(new  BaseHttpTask() {
    								
    								@Override
    								public String getUrl() {
    									return "http://api.patientapp.example/healthtree-patient/passport/wechat/login.json";
    								}
    								@Override
    								public void onResponse(Object cusResult) {
    									ShsResult result=(ShsResult)cusResult;
    									if(result.isRet()){
    										String shstoken=(String) result.getData();
    										Map<String, String> headers=new HashMap<String, String>();
    										headers.put("shstoken", shstoken);
    										headers.put("client", getClientId());
    										setHeader(headers);
    										helper.put(headers);
    										loadUserData();
    										
    									}else if(result.getErrcode()==20019){
    										Intent intent=new Intent(mActivity, LogInPerfectActivity.class);
    										intent.putExtra("type", 2);
    										intent.putExtra("data", map);
    							            startActivityForResult(intent,REQ_FOR_WEIXIN_LOGIN);
    										return;
    									}
    								}
    								@Override
    								public Map<String, String> getHeaders() {
    									Map<String, String> headers=new HashMap<String, String>();
    									headers.put("client", getClientId());
    									return headers;
    								}
    								@Override
    								public Map<String, ? extends Object> getParam() {
    									Map<String, String> param=new HashMap<String, String>();
    									param.put("openid", openid);
    									return param;
    								}
    							});
    						}
    					});
                    }
                    
                    @Override
                    public void onCancel(SHARE_MEDIA platform) {
                		Toast.makeText(mActivity,"授权取消", Toast.LENGTH_SHORT).show();
                    }
                });
    	
    }
    /**
     * qq登录
     */
    public void qqLogIn() {
        // Same flow as weiXinLogin but with no progress dialog: authorise, read platform info,
        // then send the openid to the server as the tencentId parameter.
        shareUtils.getmController().doOauthVerify(LogInActivity.this, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(Bundle bundle, SHARE_MEDIA share_media) {
                shareUtils.getmController().getPlatformInfo(LogInActivity.this, SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(int status, Map<String, Object> info) {
                        // Only an SDK status of 200 with a non-null map continues; any other
                        // status is just logged.
                        if (status == 200 && info != null) {
                            StringBuilder sb = new StringBuilder();
                            Set<String> keys = info.keySet();
                            for (String key : keys) {
                                sb.append(key + "=" + info.get(key).toString() + "\r\n");
                            }
                            // Copied into a HashMap for the same reason as in weiXinLogin: it may
                            // be sent to LogInPerfectActivity as a Serializable extra.
                            final HashMap<String, Object> map=new HashMap<String, Object>();
                            for (Map.Entry<String, Object> entry : info.entrySet()) {
                                map.put(entry.getKey(), entry.getValue());
                            }

                            LogUtils.showLog(map.toString());
                            final String openid=MethodUtils.getValueFormMap("openid", "", map);
                            if (openid.equals("")) {
                                toast("QQ获取信息失败");
                                return;
                            }
                            requestFactory.raiseRequest(new  BaseHttpTask() {

                                @Override
                                public String getUrl() {
                                    return "http://api.patientapp.example/healthtree-patient/passport/tencent/login.json";
                                }
                                @Override
                                public void onResponse(Object object) {
                                    ShsResult result=(ShsResult)object;
                                    if(result.isRet()){
                                        String shstoken=(String) result.getData();
                                        Map<String, String> headers=new HashMap<String, String>();
                                        headers.put("shstoken", shstoken);
                                        headers.put("client", getClientId());
                                        setHeader(headers);
                                        helper.put(headers);
                                        loadUserData();
                                    }else if(result.getErrcode()==20119){
                                        // 需要绑定手机
                                        Log.i("adadasfaf", "需要绑定手机");
                                        // The QQ case uses type 1 and its own request code, so
                                        // onActivityResult can tell the two social returns apart.
                                        Intent intent=new Intent(mActivity, LogInPerfectActivity.class);
                                        intent.putExtra("type", 1);
                                        intent.putExtra("data", map);
                                        startActivityForResult(intent,REQ_FOR_QQ_LOGIN);

                                    }
                                }
                                @Override
                                public Map<String, String> getHeaders() {
                                    Map<String, String> headers=new HashMap<String, String>();
                                    headers.put("client", getClientId());
                                    return headers;
                                }
                                @Override
                                public Map<String, ? extends Object> getParam() {
                                    Map<String, String> param=new HashMap<String, String>();
                                    param.put("tencentId", openid);
                                    return param;
                                }
                            });
                        }else {
                            Log.d("TestData", "发生错误：" + status);
                        }
                    }
                });
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {

            }
        });
    }
	/**
	 * Runs after a token has been stored; it fetches the profile, which arrives as a map, hands it
	 * to setUser, and only then calls loginServer, which reads the user id through getUser_2.
	 */
	public void loadUserData(){
        requestFactory.raiseRequest(new BaseHttpTask()
        {
            public String getUrl()
            {
                return ConstantsValue.USER_INFO;
            }

            public int getHttpId()
            {
                return 10;
            }

            @Override
            public void onResponse(Object result) {
                if (result instanceof ShsResult)
                {
                    ShsResult shsresult = (ShsResult) result;
                    // A failed result or null data ends the chain here, so no chat login or screen
                    // change follows.
                    if (shsresult.isRet() && shsresult.getData() != null)
                    {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> user = (HashMap<String, Object>) shsresult.getData();
                        setUser(user);
                        loginServer();
                    }
                }
            }

            @Override
            public boolean isCheckVersion()
            {
                return false;
            }
        });
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each of the three request codes leads to the same exit, but only when the started screen
		// returned RESULT_OK; cancelled returns keep this screen open.
		if(requestCode==REQ_FOR_WEIXIN_LOGIN&&resultCode==Activity.RESULT_OK){
			logInSuccessJumpToOtherPage();
		}else if(requestCode==REQ_FOR_QQ_LOGIN&&resultCode==Activity.RESULT_OK){
			logInSuccessJumpToOtherPage();
		}else if(requestCode==REQ_FOR_YKH_LOGIN&&resultCode==Activity.RESULT_OK){
			logInSuccessJumpToOtherPage();
		}
		
	}
	/**
	 * The single exit for every finished sign-in. With firstLogIn it hands RESULT_OK back to the
	 * caller; otherwise it opens HomeActivity with FLAG_ACTIVITY_CLEAR_TOP, so an existing home
	 * screen in the task is reused and the screens above it are closed.
	 */
	private void logInSuccessJumpToOtherPage() {
		if (firstLogIn) {
			this.setResult(Activity.RESULT_OK);
			this.finish();
		} else {
			Intent intent = new Intent(mActivity, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
	public void loginServer() {
		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes the notification posted with id 0, if any, before the new session starts.
			notificationManager.cancel(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The user id is read before the request is built, so the id that setUser stored just
			// before this call goes into the token URL.
			final String userId = getUser_2().getId();
			if(RCloudContext.getInstance()!=null&&RCloudContext.getInstance().getCurrentConnStatus()== 0){
				LogUtils.showLog("rongyun already init,no need to re init");
			}
			// 激活融云服务
			Intent intentYkhdata = new Intent("com.jalriza.healthtree.service.RongYDataService");
			// Setting the package turns the action-only intent into an explicit one, which recent
			// Android versions require for startService.
			intentYkhdata.setPackage(getPackageName());
			startService(intentYkhdata);
			// Asks the server for a chat token for this user; on success the "token" value from
			// the data map, or an empty string if absent, goes to loginRongY.
			requestFactory.raiseRequest(new BaseHttpTask() {
				@Override
				public void onResponse(Object result) {
					ShsResult shsResult = (ShsResult) result;
					if (shsResult.isRet()) {
						HashMap<String, Object> data = (HashMap<String, Object>) shsResult.getData();
						String tokenStr = MethodUtils.getValueFormMap("token", "", data);
						loginRongY(tokenStr);
					}
				}

				@Override
				public boolean isCheckVersion() {
					return false;
				}

				@Override
				public String getUrl() {
					return String.format("http://api.patientapp.example/healthtree-patient/chat/token.json?id=%s", userId);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * An empty or null token skips the connection altogether, and then this method does not leave
	 * the screen.
	 */
	public void loginRongY(String tokenStr) {
		try {
			if (tokenStr != null && !tokenStr.equals("")) {
				// The chat token is saved under "rongToken" before connecting.
				sharedHelper.put("rongToken", tokenStr);
				ProgressDialogUtils.showProgressDialog(mActivity);
				RongIM.connect(tokenStr, new RongIMClient.ConnectCallback() {

					@Override
					public void onSuccess(String s) {
						Log.e("rong", "Login successfully.");
						ProgressDialogUtils.dismissProgressDialog();
						// Success and failure both dismiss the dialog and leave the screen, so a
						// chat connection failure does not block the sign-in.
						logInSuccessJumpToOtherPage();
					}

					@Override
					public void onError(RongIMClient.ConnectCallback.ErrorCode errorCode) {
						Log.e("rong", "Login failed.");
						ProgressDialogUtils.dismissProgressDialog();
						logInSuccessJumpToOtherPage();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	@Override
	public void onReturn() {
		super.onReturn();
		// After the base class handles the back action, HomeActivity is opened with
		// FLAG_ACTIVITY_CLEAR_TOP, so an existing home screen in the task is reused.
		Intent intent=new Intent(mActivity,HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
