/*
 * Keeps a process-wide cache of chat contacts in two static lists, RongIM UserInfo objects and the
 * raw HashMap rows they came from, and hands them to RongIM through a friends provider and a
 * user-info provider. On create it restores rows saved in SharedPreferences under "userListJSON"
 * and then registers the providers. Every start command requests the doctor list over HTTP, clears
 * both lists, adds the current user's own entry, rebuilds from the response and saves the rows.
 * The static addFriend methods insert or update single contacts, keeping both lists in step by
 * doctorId, and the rows are saved again on destroy.
 */
package com.jalriza.healthtree.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.view.BaseActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RongYDataService extends Service {

	public static final String ServiceAction = "com.jalriza.healthtree.service.RongYDataService";
	/**
	 * Static, so the lists outlive any one service instance and are shared with every static
	 * caller. Entries in the two lists are paired by doctorId lookups, not by index.
	 */
	private static ArrayList<RongIMClient.UserInfo> mUserInfos = new ArrayList<RongIMClient.UserInfo>();
	private static ArrayList<HashMap<String, Object>> mUserMaps = new ArrayList<HashMap<String, Object>>();
	private RequestFactory factory = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// If one step throws, the later steps are skipped and the error is only logged, so service
		// creation does not fail.
		try {
			factory = new RequestFactory(RongYDataService.this);
			setUserList();
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live list, not a copy, so callers see later refreshes and any change they make
	 * alters the shared cache.
	 */
	public static ArrayList<HashMap<String, Object>> getmUserMaps() {
		return mUserMaps;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Runs on every start, so each startService call refreshes contacts from the server.
			setFriends();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	private void initData() {
		// The provider returns the live list, so RongIM sees each clear and rebuild the next time
		// it asks.
		RongIM.setGetFriendsProvider(new RongIM.GetFriendsProvider() {

			@Override
			public List<RongIMClient.UserInfo> getFriends() {
				return mUserInfos;
			}
		});
		RongIM.setGetUserInfoProvider(new RongIM.GetUserInfoProvider() {

			@Override
			public RongIMClient.UserInfo getUserInfo(String userId) {

				return getUserInfoById(userId);
			}
		}, true);
	}

	/**
	 * Builds a UserInfo from the row's three doctor keys (each defaulting to ""), upserts it, then
	 * merges every key of row into the stored map so that extra fields survive. Returns true
	 * unless an exception was thrown along the way.
	 */
	public static boolean addFriend(HashMap<String, Object> row) {
		boolean b = false;
		try {
			Log.e("my", "addFriend：" + row);
			String doctorId = MethodUtils.getValueFormMap("doctorId", "", row);
			String doctorName = MethodUtils.getValueFormMap("doctorName", "", row);
			String doctorPortrait = ImageUtils.getImgUrl(MethodUtils.getValueFormMap("doctorPortrait", "", row));
			RongIMClient.UserInfo userInfo = new RongIMClient.UserInfo(doctorId, doctorName, doctorPortrait);

			addFriend(userInfo);
			HashMap<String, Object> stored = getUserMapById(doctorId);
			if (stored != null) {
				stored.putAll(row);
			}
			b = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Upsert keyed by user id: an existing UserInfo gets its name and portrait updated in place,
	 * otherwise the new one is appended, and the matching map row is created if absent. Calling
	 * twice with the same id leaves one entry in each list. A null argument is ignored.
	 */
	public static void addFriend(RongIMClient.UserInfo ui) {
		if (ui != null) {
			ui.setPortraitUri(ImageUtils.getImgUrl(ui.getPortraitUri()));
			String id = ui.getUserId();
			RongIMClient.UserInfo user = getUserInfoById(id);
			if (user != null) {
				user.setName(ui.getName());
				user.setPortraitUri(ui.getPortraitUri());
			} else {
				mUserInfos.add(ui);
			}
			HashMap<String, Object> row = getUserMapById(id);
			if (row == null) {
				row = new HashMap<String, Object>();
				mUserMaps.add(row);
			}
			row.put("doctorId", id);
			row.put("doctorName", ui.getName());
			row.put("doctorPortrait", ui.getPortraitUri());
		}
	}

	public void setFriends() {
		factory.raiseRequest(false, new BaseHttpTask() {

			@Override
			public String getUrl() {
				return "http://api.service.example/healthtree-patient/doctor/patient/get/doctors/0/0.json";
			}

			@Override
			public int getHttpId() {
				return 32;
			}

			@Override
			public boolean isCheckVersion() {
				return false;
			}

			@Override
			public boolean isCache() {
				return true;
			}

			@Override
			public void onResponse(Object shs) {
				ShsResult result = (ShsResult) shs;
				// A failed result leaves both lists and the saved copy untouched.
				if (result.isRet()) {
					if (result.getData() instanceof HashMap) {
						HashMap<String, Object> friendsMap = (HashMap<String, Object>) result.getData();
						Object fos = friendsMap.get("list");
						// Both lists are cleared before the rebuild, so the response replaces the
						// cache instead of adding to it.
						mUserInfos.clear();
						mUserMaps.clear();
						try {
							// 添加自己
							String doctorId = BaseActivity.getUser(getApplicationContext()).getId();
							String doctorName = BaseActivity.getUser(getApplicationContext()).getName();
							String doctorPortrait = ImageUtils.getImgUrl(BaseActivity.getUser(getApplicationContext()).getPortrait());
							RongIMClient.UserInfo myselfUserInfo = new RongIMClient.UserInfo(doctorId, doctorName, doctorPortrait);
							mUserInfos.add(myselfUserInfo);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// If "list" is missing or not an ArrayList, only the self entry remains,
						// and an empty row list is saved.
						if (fos instanceof ArrayList) {
							ArrayList<HashMap<String, Object>> friends = (ArrayList<HashMap<String, Object>>) fos;
							setUserInfos(friends);
						}
					}
					saveUserList(RongYDataService.this);
				}
			}
		});
	}

	/**
	 * Appends the rows to mUserMaps as they are and builds a UserInfo for each, without clearing
	 * either list, so callers clear first. A row that throws is skipped in mUserInfos but stays in
	 * mUserMaps. With name "X" and hospital "Y", the display name becomes "X-Y"; an empty hospital
	 * leaves "X".
	 */
	public void setUserInfos(ArrayList<HashMap<String, Object>> friends) {
		if (friends != null && friends.size() > 0) {
			mUserMaps.addAll(friends);
			for (int i = 0; i < friends.size(); i++) {
				try {
					HashMap<String, Object> user = (HashMap<String, Object>) friends.get(i);
					String doctorId = MethodUtils.getValueFormMap("doctorId", "", user);
					String doctorName = MethodUtils.getValueFormMap("doctorName", "", user);
					String doctorHospital = MethodUtils.getValueFormMap("doctorHospital", "", user);
					if (doctorHospital.length() > 0) {
						doctorName = doctorName + "-" + doctorHospital;
					}

					String doctorPortrait = ImageUtils.getImgUrl(MethodUtils.getValueFormMap("doctorPortrait", "", user));
					RongIMClient.UserInfo userInfo = new RongIMClient.UserInfo(doctorId, doctorName, doctorPortrait);
					mUserInfos.add(userInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Serializes only mUserMaps, the raw rows, so restored display names are rebuilt by
	 * setUserInfos.
	 */
	public static void saveUserList(Context context) {
		try {
			String tem = JSON.toJSONString(mUserMaps);
			SharedPreferencesHelper.getInstance(context).put("userListJSON", tem);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setUserList() {
		try {
			String userListJSON = (String) SharedPreferencesHelper.getInstance(RongYDataService.this).get("userListJSON", "");
			// A missing or empty value leaves the lists as they are. Parsing happens before
			// clearing, so bad JSON throws first and keeps the current lists.
			if (!TextUtils.isEmpty(userListJSON)) {
				ArrayList tem = (ArrayList) JSON.parseArray(userListJSON, HashMap.class);
				mUserInfos.clear();
				mUserMaps.clear();
				setUserInfos(tem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear scan that returns the first match, or null for a null or empty id. As a side effect,
	 * it rewrites the match's portrait through getImgUrl on each lookup.
	 */
	public static RongIMClient.UserInfo getUserInfoById(String userId) {
		RongIMClient.UserInfo userInfoReturn = null;
		if (!TextUtils.isEmpty(userId)) {
			if (null != mUserInfos) {
				for (RongIMClient.UserInfo userInfo : mUserInfos) {
					if (userId.equals(userInfo.getUserId())) {
						userInfoReturn = userInfo;
						userInfoReturn.setPortraitUri(ImageUtils.getImgUrl(userInfoReturn.getPortraitUri()));
						break;
					}
				}
			}
		}
		return userInfoReturn;
	}

	public static HashMap<String, Object> getUserMapById(String userId) {

		if (!TextUtils.isEmpty(userId)) {
			if (null != mUserMaps) {
				for (HashMap<String, Object> userInfo : mUserMaps) {
					// Rows without doctorId read as "", which never equals the non-empty id
					// checked above.
					String id = MethodUtils.getValueFormMap("doctorId", "", userInfo);
					if (userId.equals(id)) {
						return userInfo;
					}
				}
			}
		}
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saves the rows one last time so that the next onCreate can restore them.
		saveUserList(RongYDataService.this);
	}

}
