/*
 * Hosts a private or group consultation chat: it reads the launch extras, builds the conversation
 * fragment from the intent, and connects that fragment to server-side history paging, message
 * saving and a remaining-message quota. Before a message is sent, it gets a JSON extra holding a
 * random UUID and the consultation id. After the IM send succeeds, the message is saved to the
 * server, and the keyword the server returns is stored in shared preferences under that UUID.
 * History rows and broadcast-triggered refreshes store keywords the same way. The quota field
 * surplus is loaded when a conversation is entered, lowered on each successful send and resynced
 * from each save response, and it gates new sends.
 */
package com.jalriza.healthtree.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sea_monster.core.resource.ResourceManager;
import com.sea_monster.core.resource.model.Resource;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.HttpRequestUtils;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.service.RongYDataService;
import com.jalriza.healthtree.toolbox.Base64Utils;
import com.jalriza.healthtree.toolbox.FileUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.JsonParser;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.ProgressDialogUtils;
import com.jalriza.healthtree.view.fragment.DoctorDetailsFragment;
import com.jalriza.healthtree.widget.CNavigationBar;

import io.rong.imkit.RCloudContext;
import io.rong.imkit.Res;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ActionBaseFrament;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.model.UIUserInfo;
import io.rong.imkit.utils.BitmapUtils;
import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * FromType drives most branches: 1 is a private chat, 2 a group consultation, and any other value
 * leaves currentChatType empty and skips the type-specific title and dialog setup.
 */
public class OnlineChatActivity extends BaseActivity {

	private Handler handler;
	private Fragment fragment;
	private ConversationFragment chatFragment;
	/**
	 * Starts as the launch map's oppositeId, then enterFragment overwrites it with the targetId
	 * query parameter of the intent URI; the doctor-details dialog button passes it on as docId.
	 */
	private String opposite_id = "";
	/**
	 * Consultation id used in history URLs, message extras and save requests; setChatInfo replaces
	 * it with the server's tId when the count request succeeds.
	 */
	private String tId = "";
	/**
	 * These object names are compared with the classname field of history rows in getMessage to
	 * decide how each row is rebuilt.
	 */
	public static final String VcMsg = "RC:VcMsg";
	public static final String ImgMsg = "RC:ImgMsg";
	public static final String TxtMsg = "RC:TxtMsg";
	public static final String ImgTxtMsg = "RC:ImgTextMsg";
	/**
	 * Serializable map from the "data" extra, read by initData and initView for FromType, ids and
	 * navigation flags.
	 */
	private HashMap<String, Object> data;
	/**
	 * Next history page to request, starting at 1; getHistoryMessage advances it only when a page
	 * returns rows, and onRefresh asks for the first load only while it is still 1.
	 */
	private AtomicInteger page = new AtomicInteger(1);
	private int pageSize = 10;

	private RongIMClient.UserInfo userInfo = null;
	private RongIMClient.UserInfo oppositeInfo = null;
	/**
	 * Broadcast action that triggers UnLastMessageReceiver to fetch the newest history row and
	 * store its keyword.
	 */
	public static final String UnLastMessage = "com.jalriza.healthtree.view.OnlineChatActivity";

	private CNavigationBar cnb_titlebar;
	/**
	 * Defaults to 1 when the launch map gives no FromType.
	 */
	private int FromType = 1;

	/**
	 * Holds ChatType_Private ("0") or ChatType_Group ("1") and is sent as the type parameter of
	 * every chat request.
	 */
	private String currentChatType = "";
	private boolean isOnlineFrom = false;
	private boolean isFreeConsult = false;
	/**
	 * A non-empty value makes onReturn go to HomeActivity instead of simply finishing.
	 */
	private String isPay = "";
	private LinearLayout person_info;
	private String mGroupId;
	/**
	 * Dialogs created by showAlertDialog; either button dismisses all of them and empties the
	 * list, so stacked pay prompts close together.
	 */
	private final List<AlertDialog> alertDialogList = new LinkedList<>();
	private String isfromFree = "";
	/**
	 * Empty until the count request returns an orderId; showPayDialog uses emptiness to choose
	 * between the "buy first" and "buy again" prompts.
	 */
	private String firstorderId = "";

	/** 会诊下的医生List **/
	private String docIdList;
	private ArrayList<HashMap<String, Object>> requestDocInfoList;
	private UnLastMessageReceiver unLastMessageReceiver;
	private IntentFilter filter;

	private String from = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The from extra and launch data are read before super.onCreate, and initData must run
		// before initView, because initView uses data and FromType to set up the title bar and
		// then enters the fragment.
		from = getIntent().getStringExtra(DoctorDetailsFragment.FROM);
		initData();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_chat);
		initView();
		unLastMessageReceiver = new UnLastMessageReceiver();
		filter = new IntentFilter();
		filter.addAction(UnLastMessage);
		// The receiver is unregistered in onDestroy, so broadcasts are handled only while this
		// activity exists.
		registerReceiver(unLastMessageReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends the private unread-count action for FromType 1 and the group one for FromType 2;
		// other values send nothing.
		if (FromType == 1) {
			Intent intent = new Intent("com.jalriza.healthtree.view.MessageCenterFragment.unReadCountAction");
			sendBroadcast(intent);
		} else if (FromType == 2) {
			Intent intent = new Intent("com.jalriza.healthtree.view.MessageCenterFragment.unGroupReadCountAction");
			sendBroadcast(intent);
		}

	}

	public void initData() {
		// Any exception, such as a non-numeric FromType in Integer.valueOf, is printed, and every
		// field after the failing step keeps its default.
		try {
			handler = new Handler();
			data = (HashMap<String, Object>) getIntent().getSerializableExtra("data");
			FromType = Integer.valueOf(MethodUtils.getValueFormMap("FromType", "1", data));
			opposite_id = MethodUtils.getValueFormMap("oppositeId", "", data);
			tId = MethodUtils.getValueFormMap("tId", "", data);
			if (getIntent().hasExtra("docIdList")) {
				docIdList = getIntent().getStringExtra("docIdList");
			}
			isPay = MethodUtils.getValueFormMap("ispay", "", data);
			isfromFree = MethodUtils.getValueFormMap("isfromFree", "", data);

			Uri uri = getIntent().getData();
			if (uri == null)
				getIntent().setData(Uri.parse("rong://" + this.getApplicationInfo().packageName).buildUpon().appendPath("conversation").appendPath("private")
						.appendQueryParameter("targetId", opposite_id).build());

			if (FromType == 1) {
				currentChatType = ChatType_Private;
			} else if (FromType == 2) {
				currentChatType = ChatType_Group;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void initView() {
		// mGroupId is the launch tId and later becomes the pId of the consultation price request
		// in getPayInfo.
		mGroupId = MethodUtils.getValueFormMap("tId", "", data);
		person_info = (LinearLayout) findViewById(R.id.person_info);
		cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
		switch (FromType) {
		case 1:
			person_info.setVisibility(View.GONE);
			break;
		case 2:
			cnb_titlebar.setCenterText("会诊中心");
			cnb_titlebar.setRightText("相关信息");
			// The click reads the tId field when tapped, so it sends the server's id if
			// setChatInfo has already replaced the launch value.
			cnb_titlebar.setOnItemclickListner(4, 2, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OnlineChatActivity.this, RelevantIssuesActivity.class);
					intent.putExtra("tid", tId);
					intent.putExtra("type", "1");
					intent.putExtra("typeMedicine", "1");
					startActivity(intent);
				}
			});

			break;

		}
		enterFragment(getIntent());
	}

	/**
	 * Sets the quota to 0 so isSendNew refuses sends until the server answers, then asks for this
	 * conversation's remaining message count, tId and order id.
	 */
	public void setChatInfo() {

		try {
			surplus = 0;
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		requestFactory.raiseRequest(true, new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {

				ShsResult result = (ShsResult) shs;

				// Only a successful response whose data is a map updates tId, the quota and the
				// order id; otherwise surplus stays 0 and sends stay blocked.
				if (result.isRet())
					if (result.getData() instanceof HashMap) {
						HashMap<String, Object> data = (HashMap<String, Object>) result.getData();

						tId = MethodUtils.getValueFormMap("tId", "", data);
						String msgCount = MethodUtils.getValueFormMap("msgCount", "0", data);
						firstorderId = MethodUtils.getValueFormMap("orderId", "", data);

						try {
							// A non-numeric msgCount throws here, so the reminder, the profile
							// prompt and the first history load are all skipped.
							surplus = Integer.valueOf(msgCount);
							setMessageTip();
							// This check looks at birthday, name and sex, while showTip(String,
							// boolean) shows the banner only when isFreeConsult is true and name,
							// age or mobile is empty.
							if (TextUtils.isEmpty(getUser_2().getBirthday()) || TextUtils.isEmpty(getUser_2().getName()) || TextUtils.isEmpty(getUser_2().getSex())) {
								showTip("提问成功，恭喜您提问成功！为了医生更全面解答问题，请补充个人信息", isFreeConsult);
							}
							// The first history page is requested only after the count and tId
							// arrive, so the history URL uses the server's tId.
							onRefresh();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, Object> param = new HashMap<String, Object>();

				param.put("oppId", opposite_id);
				param.put("type", currentChatType);

				return param;
			}

			public String getUrl() {
				return "http://api.healthservice.example/healthtree-patient/chat/getMsgCount.json";

			};
		});

	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls see the new extras and URI that
		// enterFragment reads.
		setIntent(intent);
		// The new conversation's history starts again at its first page.
		page.set(1);
		enterFragment(intent);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(unLastMessageReceiver);
		super.onDestroy();
	}

	/**
	 * Private chats with no order id prompt for a first purchase, and otherwise say the prepaid
	 * follow-ups are used up; both send OK to the doctor page ("1"). Group consultations send OK
	 * to the balance lookup ("2").
	 */
	public void showPayDialog() {

		if (FromType == 1) {
			if (TextUtils.isEmpty(firstorderId)) {
				showAlertDialog("请先购买该医生在线咨询服务", "确定", "1");
			} else {
				showAlertDialog("您的10次追问机会已经用完，想继续咨询医生，需支付服务费用。", "再次购买", "1");
			}
		} else if (FromType == 2) {
			showAlertDialog("您好，您已与医生沟通10次，如果想继续与医生深入沟通，请先购买会诊咨询服务", "确定", "2");
		}
	}

	/**
	 * Builds the content fragment from the intent, sets the title and user info, passes arguments,
	 * then starts the quota request, installs the listener and connects the IM client. An
	 * exception stops the remaining steps and is only printed.
	 */
	private void enterFragment(Intent intent) {
		try {
			isOnlineFrom = intent.getBooleanExtra("isOnlineFrom", false);
			isFreeConsult = intent.getBooleanExtra("isFreeConsult", false);
			String fragmentName;
			fragment = null;

			// An explicit extra_fragment_content class name wins; otherwise a URI whose first path
			// segment is conversation yields a ConversationFragment. Anything else leaves fragment
			// null, and nothing is committed.
			if (intent.getExtras() != null && intent.getExtras().containsKey("extra_fragment_content")) {
				fragmentName = intent.getExtras().getString("extra_fragment_content");
				fragment = Fragment.instantiate(this, fragmentName);
			} else {
				if (intent.getData() != null && intent.getData().getPathSegments().get(0).equals("conversation")) {
					fragmentName = ConversationFragment.class.getCanonicalName();
					fragment = Fragment.instantiate(this, fragmentName);
				}
			}

			if (fragment != null) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(Res.getInstance(this).id("rc_content"), fragment);
				// commitAllowingStateLoss lets the replace go through even after the activity's
				// state has been saved, as can happen when onNewIntent arrives.
				transaction.commitAllowingStateLoss();
			}

			if (intent.getData() != null) {
				String targetId = intent.getData().getQueryParameter("targetId");
				// 如果是单聊，title 为聊天对象的名字（调用 融云SDK 的 GetUserInfoProvider 方法获得）。
				opposite_id = targetId;
				if (FromType == 1) {
					oppositeInfo = RCloudContext.getInstance().getGetUserInfoProvider().getUserInfo(targetId);
					if (oppositeInfo != null) {

						String username = "";
						// Names longer than five characters that contain a hyphen keep only the
						// part before the first hyphen, so "Doc-Ward" becomes "Doc"; shorter
						// names, or names with no hyphen, are shown whole.
						if (oppositeInfo.getName().length() > 5) {
							if (oppositeInfo.getName().contains("-")) {
								String[] names = oppositeInfo.getName().split("-");
								if (names.length > 0)
									username = names[0];
							} else {
								username = oppositeInfo.getName();
							}
						} else {
							username = oppositeInfo.getName();
						}
						cnb_titlebar.setCenterText(username);
					}
				}

				// For group chats the provider lookup is skipped, so a placeholder with an empty
				// name and portrait is built unless an earlier call already set the field;
				// sendCallBack reads its user id as targetId.
				boolean newFrides = false;
				if (oppositeInfo == null) {
					newFrides = true;
					oppositeInfo = new RongIMClient.UserInfo(targetId, "", "");
				}
				// The current user's info is used in getMessage to set each message's direction
				// and in save requests as fromUserId.
				this.userInfo = RCloudContext.getInstance().getGetUserInfoProvider().getUserInfo(getUserId_2());

				// If the private chat partner is unknown to the provider, the title falls back to
				// a saved doctor name, or to "在线咨询" when none is stored.
				if (newFrides && FromType == 1)
					cnb_titlebar.setCenterText((String) sharedHelper.get("onlinechatDocName", "在线咨询"));
			}
			if (fragment != null) {
				// The fragment receives the consultation doctor ids, the consultation id and a
				// picture type: "1" for private chats and "3" for group chats.
				Bundle dataBundle = new Bundle();
				dataBundle.putString("idList", docIdList);
				dataBundle.putString("picTid", tId);
				if (FromType == 1) {
					dataBundle.putString("picType", "1");
				} else if (FromType == 2) {
					dataBundle.putString("picType", "3");
				}

				fragment.setArguments(dataBundle);
			}

			setChatInfo();
			// chatFragment changes only when the new fragment is a ConversationFragment; otherwise
			// the previous reference, if any, is kept.
			if (fragment instanceof ConversationFragment) {
				chatFragment = (ConversationFragment) fragment;
			}
			initChatFragment();
			this.loginRongY();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onStart() {
		super.onStart();

	}

	/**
	 * Shows a reminder only when exactly 5 or 1 messages remain, so a send that drops surplus from
	 * 6 to 5 shows "你还有5次…". A null chatFragment throws and is caught.
	 */
	public void setMessageTip() {
		try {
			if (surplus > 0 && chatFragment.getMessage_text() != null && (surplus == 5 || surplus == 1)) {
				showTip("你还有" + surplus + "次追问机会,请尽量描述清楚病情哦");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows a banner that opens PersonInfoActivity when tapped, then after 2000 ms starts a 2000
	 * ms fade and hides it. Nothing shows unless show is true and name, age or mobile is empty.
	 */
	public void showTip(String message, boolean show) {
		if (show && (TextUtils.isEmpty(getUser_2().getName()) || TextUtils.isEmpty(getUser_2().getAge()) || TextUtils.isEmpty(getUser_2().getMobile()))) {
			if (!TextUtils.isEmpty(message) && chatFragment != null) {
				chatFragment.getMessage_text().setVisibility(View.VISIBLE);
				chatFragment.getMessage_text().setText(message);
				chatFragment.getMessage_text().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(OnlineChatActivity.this, PersonInfoActivity.class));
					}
				});
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						AlphaAnimation in = new AlphaAnimation(1.0f, 0f);
						in.setDuration(2000L);
						chatFragment.getMessage_text().startAnimation(in);
						chatFragment.getMessage_text().setVisibility(View.GONE);
					}
				}, 2000L);
			}
		}
	}

	/**
	 * Same timed banner as above, but the click listener is cleared so a profile link set by the
	 * other overload is not left on the view.
	 */
	public void showTip(String message) {
		if (!TextUtils.isEmpty(message) && chatFragment != null) {
			chatFragment.getMessage_text().setVisibility(View.VISIBLE);
			chatFragment.getMessage_text().setText(message);
			chatFragment.getMessage_text().setOnClickListener(null);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AlphaAnimation in = new AlphaAnimation(1.0f, 0f);
					in.setDuration(2000L);
					chatFragment.getMessage_text().startAnimation(in);
					chatFragment.getMessage_text().setVisibility(View.GONE);
				}
			}, 2000L);
		}
	}

	/**
	 * Only the first page triggers a fragment refresh; once paging has advanced, a later count
	 * response does not reload history.
	 */
	public void onRefresh() {
		if (chatFragment != null && page.intValue() == 1)
			chatFragment.onRefresh(true);
	}

	/**
	 * Is -1 until setChatInfo sets it to 0, then holds the server's count, lowered by one per
	 * successful send and overwritten by each save response.
	 */
	private int surplus = -1;

	/**
	 * Installs a fresh listener each time enterFragment runs; when the current fragment is not a
	 * ConversationFragment nothing is installed.
	 */
	public void initChatFragment() {
		if (chatFragment != null)
			chatFragment.setCurrentListen(new ConversationFragment.ChatListen() {

				@Override
				public List<UIMessage> getHistoryMessage() {
					final List<UIMessage> messages = new ArrayList<UIMessage>();

					HashMap<String, String> params = new HashMap<String, String>();
					params.put("type", currentChatType);

					// The path embeds tId, the current page and pageSize, so tId 7 on page 2
					// requests getMessageHistory/7.json?pageNum=2&pageSize=10.
					final String url = new StringBuilder().append(RequestFactory.ip).append(String.format("http://api.healthservice.example/healthtree-patient/chat/getMessageHistory/%s.json?pageNum=%s&pageSize=%s", tId, page.intValue(), pageSize)).toString();
					String result = HttpRequestUtils.sendPost(url, params, BaseHttpTask.getHeaders(OnlineChatActivity.this));

					// This task exists only so requestFactory.response can parse the raw result
					// for this URL; its onResponse does nothing.
					BaseHttpTask task = new BaseHttpTask() {

						@Override
						public void onResponse(Object shs) {
						}

						@Override
						public String getUrl() {
							return url;
						};

					};
					ShsResult shsResult = requestFactory.response(result, task, 2);
					if (shsResult.isRet()) {
						Object ob = shsResult.getData();
						if (ob != null) {
							Object listOb = ((HashMap) ob).get("list");
							if (listOb instanceof List) {
								ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) listOb;
								if (list != null && list.size() > 0) {
									UIMessage ms;
									// The page advances before the rows are converted, so rows
									// that getMessage rejects still count as fetched.
									page.incrementAndGet();
									for (HashMap<String, Object> row : list) {
										ms = getMessage(row);
										if (ms != null) {
											messages.add(ms);
										}
									}
									return messages;
								}
							}
						}
					}
					return messages;
				}

				@Override
				public void receviceMessage(UIMessage message) {

				}

				@Override
				public void sendPreMessage(UIMessage message) {
					if (message != null) {
						RongIMClient.MessageContent content = message.getContent();
						HashMap<String, Object> row = new HashMap<String, Object>();
						// The UUID is the key under which the server's keyword for this message is
						// later stored in shared preferences.
						row.put("UUID", UUID.randomUUID().toString());
						row.put("sendTime", System.currentTimeMillis());
						row.put("tId", tId);
						if (surplus <= 0) {
							row.put("lastHint", "本次购买服务已经使用完成,谢谢您的使用");
						}
						String json = JsonParser.getJsonFromMap(row);

						if (content instanceof TextMessage) {
							TextMessage text = (TextMessage) content;
							text.setExtra(json);
						} else if (content instanceof ImageMessage) {
							ImageMessage image = (ImageMessage) content;
							image.setExtra(json);

						} else if (content instanceof VoiceMessage) {
							VoiceMessage voice = (VoiceMessage) content;
							voice.setExtra(json);
						}

						new RichContentMessage();

					}
				}

				@Override
				public void sendCallBack(boolean isSuccessed, final UIMessage message) {
					if (isSuccessed) {
						surplus--;
						setMessageTip();
						requestFactory.raiseRequest(false, false, new BaseHttpTask() {
							// Extra JSON captured while building the parameters, so onResponse can
							// read back the UUID of the message it belongs to.
							private String jsonUUid;

							@Override
							public Map<String, ? extends Object> getParam() {
								HashMap<String, Object> params = null;
								try {
									params = new HashMap<String, Object>();
									params.put("type", currentChatType);
									params.put("tId", tId);
									// Numeric and enum-derived values are converted to strings
									// through StringBuilder before being sent.
									params.put("targetType", new StringBuilder().append(message.getConversationType().getValue()).toString());
									params.put("messageId", new StringBuilder().append(message.getMessageId()).toString());
									params.put("classname", new StringBuilder().append(message.getObjectName()).toString());
									params.put("dateTime", new StringBuilder().append(message.getSentTime()).toString());
									RongIMClient.MessageContent cont = message.getContent();
									if (cont instanceof ImageMessage) {
										ImageMessage im = (ImageMessage) cont;
										Uri thumUri = im.getThumUri();
										if (thumUri != null) {
											// The thumbnail is resized to fit 240 by 240 and sent
											// as Base64. The large image is sent as the Base64 of
											// its remote URI string, and Base64.DEFAULT inserts
											// line breaks into that output.
											params.put("imageThum", Base64Utils.GetBase64Str(BitmapUtils.getResizedBitmap(OnlineChatActivity.this, thumUri, 240, 240)));
										}
										Uri remoteUri = im.getRemoteUri();
										if (remoteUri != null) {
											String uPath = remoteUri.toString();
											uPath = Base64.encodeToString(uPath.getBytes(), Base64.DEFAULT);

											// 发送大图
											params.put("imageBigUrl", uPath);
										}
									} else if (cont instanceof VoiceMessage) {
										VoiceMessage vm = (VoiceMessage) cont;
										Uri uri = vm.getUri();
										if (uri != null) {
											// Voice messages send the recorded file as Base64
											// together with the duration reported by the message.
											params.put("voice", Base64Utils.GetBase64Str(uri.getPath()));
										}
										params.put("voiceLenth", new StringBuilder().append(vm.getDuration()).toString());
									} else if (cont instanceof TextMessage) {
										TextMessage tm = (TextMessage) cont;
										params.put("content", new StringBuilder().append(tm.getContent()).toString());
									} else {
										// Content that is not image, voice or text is sent using
										// its push content as the text.
										params.put("content", cont.getPushContent());
									}

									// The inner catch keeps parameters already added if reading
									// the extra or the user ids fails; a null userInfo or
									// oppositeInfo leaves out fromUserId and targetId.
									try {
										if (message.getContent() != null) {
											String json = "";
											RongIMClient.MessageContent content = message.getContent();
											if (content instanceof TextMessage) {
												TextMessage text = (TextMessage) content;
												json = text.getExtra();
											} else if (content instanceof ImageMessage) {
												ImageMessage image = (ImageMessage) content;
												json = image.getExtra();
											} else if (content instanceof VoiceMessage) {
												VoiceMessage voice = (VoiceMessage) content;
												json = voice.getExtra();
											}
											params.put("extraStr", json);
											jsonUUid = json;
										}
										params.put("fromUserId", userInfo.getUserId());
										params.put("targetId", oppositeInfo.getUserId());
									} catch (Exception e) {
										e.printStackTrace();
									}

								} catch (IOException e1) {
									e1.printStackTrace();
								}

								return params;
							}

							public String getUrl() {
								return "http://api.healthservice.example/healthtree-patient/chat/saveChat.json";
							};

							@Override
							public boolean isCheckVersion() {
								return false;
							}

							@Override
							public void onResponse(Object shs) {
								try {
									ShsResult re = (ShsResult) shs;
									Log.e("my", "上次结果：" + re.isRet() + "," + re.getErrmsg());
									if (re.isRet()) {
										if (re.getData() instanceof Map) {
											HashMap<String, Object> data = (HashMap<String, Object>) re.getData();
											// The server's count replaces the local one. A
											// response without msgCount yields "0" and blocks
											// further sends until the count is reloaded.
											String msgCount = MethodUtils.getValueFormMap("msgCount", "0", data);
											try {
												surplus = Integer.valueOf(msgCount);
											} catch (Exception e1) {
												e1.printStackTrace();
											}
											String keyWord = MethodUtils.getValueFormMap("keyWord", "", data);

											// 存入SharedPerference,与UUID对称
											HashMap<String, Object> row1 = JsonParser.getMapFromJson(jsonUUid);
											String UUID = MethodUtils.getValueFormMap("UUID", "", row1);
											sharedHelper.put(UUID, keyWord);

											// Refreshing the adapter lets views reading keywords
											// by UUID pick up the value just stored.
											chatFragment.refreshAdapterData();
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

					}
				}

				@Override
				public boolean isSendNew() {
					if (surplus > 0) {
						return true;
					} else {
						showPayDialog();
						return false;
					}
				}

				@Override
				public void onCreateViewCompleted() {
				}

			});
	}

	/**
	 * Rebuilds a UIMessage from a server history row according to its classname. Unknown
	 * classnames, Base64 that cannot be written to a file, or an undecodable thumbnail return
	 * null, and getHistoryMessage skips those rows.
	 */
	public UIMessage getMessage(HashMap<String, Object> row) {
		try {
			String className = MethodUtils.getValueFormMap("classname", "", row);
			// This time-based id only names the decoded voice file.
			String messId = new StringBuilder().append(System.currentTimeMillis()).toString();
			String extraStr = MethodUtils.getValueFormMap("extraStr", new StringBuilder().append(System.currentTimeMillis()).toString(), row);
			UIMessage message = new UIMessage();

			RongIMClient.MessageContent mContent = null;
			if (TxtMsg.equals(className)) {
				String content = MethodUtils.getValueFormMap("content", "", row);
				message.setMessageCategory("message_category_text");
				TextMessage text = new TextMessage(content);
				text.setExtra(extraStr);
				mContent = text;

				// 存入SharedPerference,与UUID对称
				String keyWord = MethodUtils.getValueFormMap("keyWord", "", row);
				HashMap<String, Object> row1 = JsonParser.getMapFromJson(extraStr);
				String UUID = MethodUtils.getValueFormMap("UUID", "", row1);
				sharedHelper.put(UUID, keyWord);
			} else if (ImgMsg.equals(className)) {
				String imageThum = MethodUtils.getValueFormMap("imageThum", "", row);
				String imageP = FileUtils.getImageFilesPath(this);
				// Each decoded thumbnail gets a new timestamped file name in the app image
				// directory.
				String imageTP = new StringBuilder().append(imageP).append(System.currentTimeMillis()).append("_thum.jpg").toString();
				String imageBig = ImageUtils.getImgUrl(MethodUtils.getValueFormMap("imageBigUrl", "", row));

				// The thumbnail bitmap is cached in ResourceManager under the file URI plus
				// thum=true, and that URI becomes the image message's thumbnail.
				if (Base64Utils.GenerateFile(imageThum, imageTP)) {
					Uri ltUrl = Uri.fromFile(new File(imageTP));
					Bitmap bitmap = BitmapUtils.getResizedBitmap(this, ltUrl, 240, 240);
					if (bitmap != null) {
						Uri thumUri = ltUrl.buildUpon().appendQueryParameter("thum", "true").build();
						ResourceManager.getInstance().put(new Resource(thumUri), bitmap);
						ImageMessage im = ImageMessage.obtain(thumUri, Uri.parse(imageBig));
						im.setExtra(extraStr);
						mContent = im;
						message.setMessageCategory("message_category_image");
					}
				}
			} else if (VcMsg.equals(className)) {
				String voice = MethodUtils.getValueFormMap("voice", "", row);
				String voiceP = new StringBuilder().append(FileUtils.getVoiceFilesPath(this)).append(messId).append("_arm").toString();
				if (Base64Utils.GenerateFile(voice, voiceP)) {
					String voiceLenth = MethodUtils.getValueFormMap("voiceLenth", "", row);
					// Falls back to 1 when voiceLenth is missing or not an integer.
					int vL = 1;
					try {
						vL = Integer.valueOf(voiceLenth);
					} catch (NumberFormatException e1) {
						e1.printStackTrace();
					}

					VoiceMessage voiceM = VoiceMessage.obtain(Uri.fromFile(new File(voiceP)), vL);
					voiceM.setExtra(extraStr);
					mContent = voiceM;
					message.setMessageCategory("message_category_voice");
				}
			} else if (ImgTxtMsg.equals(className)) {
				// Rich messages keep their title, text and image in a JSON string inside the row's
				// content field.
				HashMap<String, Object> conRow = JsonParser.getMapFromJson(MethodUtils.getValueFormMap("content", "", row));
				String title = MethodUtils.getValueFormMap("title", "", conRow);
				String content = MethodUtils.getValueFormMap("content", "", conRow);
				String imageUri = MethodUtils.getValueFormMap("imageUri", "", conRow);

				RichContentMessage rich = new RichContentMessage(title, content, ImageUtils.getImgUrl(imageUri));
				rich.setExtra(extraStr);
				mContent = rich;
				message.setMessageCategory("message_category_image_text");
			}

			if (mContent != null) {

				String fromUserId = MethodUtils.getValueFormMap("fromUserId", "", row);
				MethodUtils.getValueFormMap("targetId", "", row);

				RongIMClient.UserInfo info = RCloudContext.getInstance().getGetUserInfoProvider().getUserInfo(fromUserId);

				// When the provider does not know the sender, the message is still returned now
				// without user info; the fragment fetches the user, and the callback fills the
				// message and adds the user to RongYDataService.
				if (info == null) {
					try {
						class MyGetUserInfoCallback implements ActionBaseFrament.GetUserInfoCallback {
							public UIMessage message = null;

							public MyGetUserInfoCallback(final UIMessage message) {
								this.message = message;
							}

							@Override
							public void onSuccess(UIUserInfo user) {
								if (user != null && this.message != null) {
									UIUserInfo uiUser = this.message.getUserInfo();
									if (uiUser != null) {
										uiUser.setUserId(user.getUserId());
										uiUser.setName(user.getName());
										uiUser.setPortraitUri(user.getPortraitUri());
									} else
										uiUser = user;
									String userId = user.getUserId();
									String name = user.getName();
									String uri = user.getPortraitUri();
									RongIMClient.UserInfo info = new RongIMClient.UserInfo(userId, name, uri);
									RongYDataService.addFriend(info);
									this.message.setUserInfo(uiUser);
								}
							}

							@Override
							public void onExist(Object object) {
							}

							@Override
							public void onError() {
							}
						}

						chatFragment.getUserInfo(fromUserId, new MyGetUserInfoCallback(message));

					} catch (Exception e1) {
						e1.printStackTrace();
					}

				}

				if (info != null) {
					try {
						message.setUserInfo(new UIUserInfo(info));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}

				// Messages whose sender equals the current user are shown as sent and all others
				// as received; an empty fromUserId leaves the direction unset.
				if (!MethodUtils.isStringNull(fromUserId)) {
					if (fromUserId.equals(this.userInfo.getUserId())) { // 被我发送
						message.setMessageDirection(RongIMClient.MessageDirection.SEND);
					} else {
						message.setMessageDirection(RongIMClient.MessageDirection.RECEIVE);
					}
				}

				String mId = MethodUtils.getValueFormMap("messageId", "", row);
				// A non-numeric messageId is printed and leaves the message's id at whatever
				// UIMessage holds by default.
				if (!mId.equals(""))
					try {
						message.setMessageId(Integer.valueOf(mId));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				message.setContent(mContent);
				message.setSending(false);
				if (FromType == 1)
					message.setConversationType(RongIMClient.ConversationType.PRIVATE);
				else {
					message.setConversationType(RongIMClient.ConversationType.GROUP);
				}
				// History messages are marked as listened, already sent and not sending; a missing
				// dateTime gives a sent time of 0.
				RongIMClient.ReceivedStatus receivedStatus = new RongIMClient.ReceivedStatus(1, message.getMessageId());
				receivedStatus.setListened();
				message.setReceivedStatus(receivedStatus);
				message.setObjectName(className);
				message.setSentStatus(RongIMClient.SentStatus.SENT);
				try {
					message.setSentTime(Long.valueOf(MethodUtils.getValueFormMap("dateTime", "0", row)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return message;
			}
			return null;

		} catch (NumberFormatException e2) {
			e2.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onReturn() {
		if (!TextUtils.isEmpty(isPay)) {
			Intent goHome = new Intent(this, HomeActivity.class);
			goHome.putExtra("index", 0);
			startActivity(goHome);
			finish();
		} else if (!TextUtils.isEmpty(isfromFree)) {
			if (!TextUtils.isEmpty(from)) {
				finish();
			} else {
				Intent intent = new Intent(this, MineQuizActivity.class);
				startActivity(intent);
				finish();
			}

		} else {
			finish();
		}
	}

	public void loginRongY() {
		try {
			// Connects only when the connection status is not 0 and a saved token exists; the
			// progress dialog stays up until either callback fires.
			if (RCloudContext.getInstance().getCurrentConnStatus() != 0) {
				String token = (String) sharedHelper.get("rongToken", "");
				if (token != null && !token.equals("")) {
					ProgressDialogUtils.showProgressDialog(this);
					RongIM.connect(token, new RongIMClient.ConnectCallback() {
						@Override
						public void onSuccess(String s) {
							ProgressDialogUtils.dismissProgressDialog();
							Log.e("rong", "Login successfully.");
						}

						@Override
						public void onError(RongIMClient.ConnectCallback.ErrorCode errorCode) {
							ProgressDialogUtils.dismissProgressDialog();
							Log.e("rong", "Login failed.");
						}
					});
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Looks up the account balance first and passes it to getPayInfo, so the payment page receives
	 * the balance together with the consultation price.
	 */
	private void getPayBalance() {
		requestFactory.raiseRequest(true, new BaseHttpTask() {
			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						HashMap<String, String> data = (HashMap<String, String>) result.getData();
						getPayInfo(data.get("balance"));
					}
				}
			}

			@Override
			public String getUrl() {
				return "https://api.healthservice.example/healthtree-patient/account/get.json";
			}

		});
	}

	private void getPayInfo(final String mBalance) {
		// Requests the consultation package for mGroupId and opens MyPayDetailsActivity with the
		// doctor, price, package id and balance, marked with isFromType 3.
		requestFactory.raiseRequest(true, new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						HashMap<String, String> data = (HashMap<String, String>) result.getData();
						data.get("list");
						HashMap<String, Object> toOtherData = new HashMap<String, Object>();
						toOtherData.put("doctorId", data.get("doctorId"));
						toOtherData.put("balance", mBalance);
						toOtherData.put("mprice", data.get("price"));
						toOtherData.put("mid", data.get("id"));
						Intent intent = new Intent(OnlineChatActivity.this, MyPayDetailsActivity.class);
						intent.putExtra("data", toOtherData);
						intent.putExtra("isFromType", 3);
						startActivity(intent);
					}
				}
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("pId", mGroupId);
				return params;
			}

			@Override
			public String getUrl() {
				return "http://api.healthservice.example/healthtree-patient/meal/get/consultation.json";
			}

		});

	}

	DialogInterface myDialog = null;

	/**
	 * Builds a non-cancelable dialog from a custom layout; isFrom "1" sends OK to the doctor
	 * details and "2" to the balance lookup, and any other value only closes the dialog.
	 */
	private void showAlertDialog(String text, String rightText, final String isFrom) {

		RelativeLayout layout = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.view_dialog_service_hide_layout, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		addAlertDialog(dialog);
		dialog.setCancelable(false);
		TextView btnCancel = (TextView) layout.findViewById(R.id.dialog_cancel);
		TextView tvMsg = (TextView) layout.findViewById(R.id.dialog_msg);
		TextView btnOk = (TextView) layout.findViewById(R.id.dialog_ok);
		tvMsg.setText(text);
		btnOk.setText(rightText);
		dialog.show();
		// The custom layout is set after show(), once the dialog's window has been created.
		dialog.getWindow().setContentView(layout);

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				dialog.dismiss();
				destroyAlertDialog();
				if ("1".equals(isFrom)) {
					Intent intent = new Intent(OnlineChatActivity.this, DoctorDetailsActivity.class);
					intent.putExtra("docId", opposite_id);
					startActivity(intent);
				} else if ("2".equals(isFrom)) {
					getPayBalance();
				}

			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				destroyAlertDialog();
			}
		});

	}

	private void addAlertDialog(AlertDialog alertDialog) {
		alertDialogList.add(alertDialog);
	}

	private void destroyAlertDialog() {
		// Dismisses every tracked dialog, including ones already dismissed by the caller, and then
		// empties the list.
		for (AlertDialog activity : alertDialogList) {
			activity.dismiss();
		}
		alertDialogList.clear();
	}

	/**
	 * Chat type codes sent to the server: "0" for private chats (FromType 1) and "1" for group
	 * chats (FromType 2).
	 */
	private static final String ChatType_Private = "0";
	private static final String ChatType_Group = "1";

	/**
	 * On each broadcast, fetches page 1 of the history with page size 1, stores the keyword of
	 * each returned row under its UUID and refreshes the adapter; unlike getHistoryMessage, it
	 * leaves page unchanged.
	 */
	class UnLastMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			requestFactory.raiseRequest(false, new BaseHttpTask() {

				@Override
				public void onResponse(Object shs) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						Object ob = result.getData();
						if (ob != null) {
							Object listOb = ((HashMap) ob).get("list");
							if (listOb instanceof List) {
								ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) listOb;
								if (list != null && list.size() > 0) {
									for (HashMap<String, Object> row : list) {
										String extraStr = MethodUtils.getValueFormMap("extraStr", "", row);
										String keyWord = MethodUtils.getValueFormMap("keyWord", "", row);
										HashMap<String, Object> row1 = JsonParser.getMapFromJson(extraStr);
										String UUID = MethodUtils.getValueFormMap("UUID", "", row1);

										// 存入SharedPerference,与UUID对称
										sharedHelper.put(UUID, keyWord);
									}
									chatFragment.refreshAdapterData();
								}
							}
						}
					}
				}

				@Override
				public Map<String, ? extends Object> getParam() {
					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("type", currentChatType);
					return param;
				}

				@Override
				public String getUrl() {
					return String.format("http://api.healthservice.example/healthtree-patient/chat/getMessageHistory/%s.json?pageNum=%s&pageSize=%s", tId, 1, 1);
				}
			});
		}

	}

}
