/*
 * Base class for the app's screens, supplying shared setup and helpers. onCreate records the
 * screen in a static list, hides the window title and creates the RequestFactory that subclasses
 * use for server calls. setContentView then wires the title bar's item (3, 0) to onReturn. The
 * logged-in patient is held in a static field shared by all screens and backed by the "userInfo"
 * preference: getUser loads it, and setUser and clearLoginInfo write it. Other members hide the
 * soft keyboard on outside taps, report page starts and ends to MobclickAgent, show centered
 * toasts and start screens by class name.
 */
package com.jalriza.healthtree.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Patient;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.umeng.analytics.MobclickAgent;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends FragmentActivity {
    public SharedPreferencesHelper sharedHelper = null;
    /**
     * Shared by every screen; when it is null or has an empty id, getUser reloads it from
     * preferences.
     */
    protected static Patient user;
    /**
     * Every BaseActivity created and not yet destroyed; destroyActivity uses it to close them all.
     */
    private static ArrayList<Activity> allActivity = new ArrayList<Activity>();
    /**
     * Cache for getVersionName; an empty value means the version has not been read yet.
     */
    public static String versionName = "";//版本号
    protected RequestFactory requestFactory;

    /**
     * Set to this in onCreate, for anonymous classes in subclasses that need the activity.
     */
    protected BaseActivity mActivity;

    public BaseActivity() {
        super();
    }

    /**
     * 普通界面的onCreate()函数
     */
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before any setContentView, so subclasses call
        // super.onCreate before setting their layout. requestFactory also exists only after this
        // runs.
        super.onCreate(savedInstanceState);
        mActivity = this;
        sharedHelper = SharedPreferencesHelper.getInstance(this);
        BaseActivity.register(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestFactory = new RequestFactory(this);
        // Only HomeActivity turns off activity duration tracking and refreshes online settings
        // here. onPause and onResume likewise skip page tracking for it.
        if (getClass().equals(HomeActivity.class)) {
            MobclickAgent.openActivityDurationTrack(false);
            MobclickAgent.updateOnlineConfig(this);
        }
    }

    public void setContentView(int layoutResID) {
        // Errors while setting the layout are printed rather than thrown.
        try {
            super.setContentView(layoutResID);
            final View nb = this.findViewById(R.id.cnb_titlebar);
            if (nb != null && nb instanceof CNavigationBar) {
                CNavigationBar cnb = (CNavigationBar) nb;
                // Item (3, 0) returns through onReturn, which subclasses can override; the default
                // finishes the screen.
                cnb.setOnItemclickListner(3, 0, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onReturn();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onReturn() {
        finish();
    }

    // 获取当前用户
    public static Patient getUser(Context context) {
        try {
            // Reloads when no user is held or the held one has an empty id. An empty stored string
            // leaves user as it was.
            if (BaseActivity.user == null || "".equals(BaseActivity.user.getId())) {
                String values = (String) SharedPreferencesHelper.getInstance(context).get("userInfo", "");
                if (!values.equals(""))
                    BaseActivity.user = JSON.parseObject(values, Patient.class);
            }
            // When nothing is stored, callers get a Patient with an empty id instead of null.
            if (user == null) {
                user = new Patient();
                user.setId("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    // 获取当前用户Id

    public String getUserId_2() {
        // Reads only the static field and does not load from preferences as getUser does, so it
        // can return "" before getUser has run.
        return user!=null?user.getId():"";
    }

    // 获取当前用户user
    public Patient getUser_2() {
        return getUser(this);
    }

    // 更新sharedPreferences里保存的用户数据
    public void setUser(HashMap<String, Object> user) {
        try {
            // The map becomes JSON once, and the same text is both parsed into the Patient and
            // stored, so memory and preferences match.
            String jsonString = JSON.toJSONString(user);
            Patient cPatient = JSON.parseObject(jsonString, Patient.class);
            BaseActivity.user = cPatient;
            sharedHelper.put("userInfo", jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 更新sharedPreferences里保存的用户数据
    public void setUser(Patient cPatient) {
        BaseActivity.user = cPatient;
        sharedHelper.put("userInfo", JSON.toJSONString(cPatient));
    }

    // 获得listview显示全部数据时的高度
    public int getListViewTrueHeight(ListView listView) {
        // Measures each row with an unspecified spec, then adds the dividers between rows and the
        // vertical padding. Example: 3 rows of 100px, divider 2 and padding 10 and 10 give 300 + 4
        // + 20 = 324. With no rows, the divider term is -1 times the divider height.
        ListAdapter listAdapter = listView.getAdapter();
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1)
                + listView.getPaddingBottom() + listView.getPaddingTop();

        return totalHeight;
    }

    // 单位内入口，资源id，toast显示
    public void toast(int id) {
        toast(getString(id));
    }

    // 单位内入口，String字符串，toast显示
    public void toast(Object ob) {
        showToastAtCenter(ob);
    }

    /*
     * 在屏幕中央显示
     */
    public void showToastAtCenter(Object ob) {

        showToast(this, ob);
    }

    /*
     * 本应用统一消息框 屏幕中心显示
     */
    @SuppressWarnings("deprecation")
    public static void showToast(Context content, Object ob) {
        // A null context or object, or text that is blank after trimming, shows nothing. Any other
        // object is shown through toString, centered, for the short duration.
        if (content == null || ob == null)
            return;

        String value = ob.toString();
        if (value.trim().equals(""))
            return;

        Toast toast = Toast.makeText(content, value, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // On each finger-down outside OnlineChatActivity, a focused EditText loses focus and
            // the keyboard is hidden when the touch lands outside it. The event is always passed
            // on to super, and errors are printed rather than thrown.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (!getClass().equals(OnlineChatActivity.class)) {
                    if (isShouldHideInput(v, ev)) {
                        hideSoftInput(v.getWindowToken());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Compares the touch point with the view's window bounds using strict inequalities, so a
        // touch exactly on an edge counts as outside. Clearing focus here is a side effect of the
        // check; with no focused EditText the result is false.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {
                    0, 0
            };
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                v.clearFocus();
                return true;
            }
        }
        return false;
    }

    private void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves a keyboard the user forced open on screen.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /*
     * 把所有打开的aactivity,放在一起。
     */
    public static void register(Activity activity) {
        // Called from onCreate for each screen; onDestroy removes it again.
        allActivity.add(activity);
    }

    /*
     * finish所有打开把activity
     */
    public static void destroyActivity() {
        // Finishes every registered screen, then empties the list at once instead of waiting for
        // each onDestroy.
        for (Activity activity : allActivity) {
            activity.finish();
        }
        allActivity.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!getClass().equals(HomeActivity.class)) {
            MobclickAgent.onPageEnd(getClass().getName());
        }
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!getClass().equals(HomeActivity.class))
            MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // removeAll with a singleton drops every occurrence of this activity, not only the first.
        allActivity.removeAll(Collections.singleton(this));
        super.onDestroy();
    }

    public void startActivity(HashMap<String, Object> data, String activityName) {
        // Builds the target from the app package and the view package plus activityName, so
        // "HomeActivity" becomes com.jalriza.healthtree.view.HomeActivity. The map goes in as the
        // "data" extra, and this overload always adds "isOnlineFrom" as true.
        ComponentName componentName = new ComponentName(
                "com.jalriza.healthtree", "com.jalriza.healthtree.view." + activityName);
        Intent intent = new Intent();
        intent.setComponent(componentName);
        if (data != null)
            intent.putExtra("data", data);
        intent.putExtra("isOnlineFrom", true);
        startActivity(intent);
    }

    public void startActivity(String activityName, HashMap<String, String> data) {
        // Same as above, but with a String map and no "isOnlineFrom" extra; the argument order
        // tells the two overloads apart.
        ComponentName componentName = new ComponentName(
                "com.jalriza.healthtree", "com.jalriza.healthtree.view." + activityName);
        Intent intent = new Intent();
        intent.setComponent(componentName);
        if (data != null)
            intent.putExtra("data", data);
        startActivity(intent);
    }

    /**
     * 购买医生的服务：请求余额后跳转到购买界面，data 带医生（dname、doctorId、docIcon）、
     * 服务（mid、mprice）和余额；门诊服务再带上医生的门诊信息（可约时间、说明）
     */
    public void startBuyService(final Class<?> buyActivity, String dname, final String doctorId, String docIcon,
                                Map<String, ?> service, final int requestCode) {
        // service is expected to hold "id" and "price"; an absent key is stored as null. "mvip" is
        // always sent empty.
        final HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("dname", dname);
        data.put("doctorId", doctorId);
        data.put("docIcon", docIcon);
        data.put("mid", service.get("id"));
        data.put("mprice", service.get("price"));
        data.put("mvip", "");
        requestFactory.raiseRequest(true, new BaseHttpTask() {
            public String getUrl() {
                return "https://api.healthtree.example/healthtree-patient/account/get.json";
            }

            @SuppressWarnings("unchecked")
            public void onResponse(Object response) {
                // A failed or non-ShsResult balance response opens nothing.
                if (response instanceof ShsResult && ((ShsResult) response).isRet()) {
                    data.put("balance", ((Map<String, Object>) ((ShsResult) response).getData()).get("balance"));
                    // Only the outpatient screen needs the second request; every other screen
                    // opens as soon as the balance is known.
                    if (buyActivity != MyDoctorBuyOutpatientActivity.class) {
                        startBuyActivity(buyActivity, data, requestCode);
                        return;
                    }
                    requestFactory.raiseRequest(true, new BaseHttpTask() {
                        public String getUrl() {
                            return String.format("http://api.healthtree.example/healthtree-patient/appointment/diagnosis/v2/show/%s.json", doctorId);
                        }

                        public void onResponse(Object response) {
                            if (response instanceof ShsResult && ((ShsResult) response).isRet()) {
                                // The outpatient response map is merged into data, so any key it
                                // shares with the fields above replaces them.
                                data.putAll((Map<String, Object>) ((ShsResult) response).getData());
                                startBuyActivity(buyActivity, data, requestCode);
                            }
                        }
                    });
                }
            }
        });
    }

    private void startBuyActivity(Class<?> buyActivity, HashMap<String, Object> data, int requestCode) {
        // data goes in as the "data" extra, and the result comes back to the caller's
        // onActivityResult under requestCode.
        Intent intent = new Intent(this, buyActivity);
        intent.putExtra("data", data);
        startActivityForResult(intent, requestCode);
    }

    public void startActivityForResult(String activityName,
                                       HashMap<String, Object> data, int requestCode) {
        // Same class-name lookup as startActivity, but the screen's result returns under
        // requestCode.
        ComponentName componentName = new ComponentName(
                "com.jalriza.healthtree", "com.jalriza.healthtree.view." + activityName);
        Intent intent = new Intent();
        intent.setComponent(componentName);
        if (data != null)
            intent.putExtra("data", data);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes through onReturn and is still passed to the framework, whose
        // return value is used.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onReturn();
        }
        return super.onKeyDown(keyCode, event);
    }

    public static String getVersionName(Context context) {
        // The first call reads the installed versionName and caches it statically. A failure
        // leaves it empty, so later calls try again.
        if (!TextUtils.isEmpty(versionName))
            return versionName;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static void clearLoginInfo(Context mActivity) {
        // Logs out: disconnects RongIM if an instance exists, then clears the cached patient, the
        // stored "userInfo", the shared request headers and the stored "shstoken". The next
        // getUser returns a Patient with an empty id.
        if (RongIM.getInstance()!=null){
            RongIM.getInstance().disconnect(false);
        }
        user = null;
        SharedPreferencesHelper.getInstance(mActivity).put("userInfo", "");
        BaseHttpTask.getHeaders(mActivity).clear();
        SharedPreferencesHelper.getInstance(mActivity).put("shstoken", "");
    }

    public int getVersionCode() {
        // Returns 0 when the package info cannot be read.
        int versionCode = 0;
        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            versionCode = packInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public RequestFactory getRequestFactory() {
        return requestFactory;
    }

    /**
     * For a web view's link: a page of another site than start's (scheme or host) opens in the
     * browser, without the page's bridge, and true is returned; false leaves it to the web view.
     */
    protected boolean openedElsewhere(Uri start, String url) {
        // Scheme and host are both compared, so the same host over http and over https counts as
        // another site. An https URL also passes the http prefix test, but any other scheme
        // returns true without opening anything.
        Uri target = Uri.parse(url);
        if (TextUtils.equals(target.getScheme(), start.getScheme())
                && TextUtils.equals(target.getHost(), start.getHost())) {
            return false;
        }
        if (url.startsWith("http")) {
            startActivity(new Intent(Intent.ACTION_VIEW, target));
        }
        return true;
    }


}
