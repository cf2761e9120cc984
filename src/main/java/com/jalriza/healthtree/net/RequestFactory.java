/*
 * Sends HTTP requests for the app through a shared Volley queue, or through a single background
 * thread for uploads, and turns every reply into one ShsResult that it hands to the task's
 * onResponse. Before sending it can answer from a per-user cache, report a missing network as a
 * made-up error reply, and show a progress dialog. response() logs and parses the reply, handles
 * the forced re-login marker, stores cacheable replies and shows error toasts. Upgrade data that
 * parseHeaders reads from the "upgrade-info" header goes into a static field, which checkVersion
 * reads later on the main thread to decide whether to show an upgrade dialog.
 */
package com.jalriza.healthtree.net;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.velnovex.demotime.CustomAlertDialog;
import com.jalriza.healthtree.cache.ACache;
import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.controller.MyVolley;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.domain.ShsVersionInfo;
import com.jalriza.healthtree.toolbox.Code64;
import com.jalriza.healthtree.toolbox.DateUtils;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.FileUtils;
import com.jalriza.healthtree.toolbox.JsonParser;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.ProgressDialogUtils;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.view.BaseActivity;
import com.jalriza.healthtree.view.LogInActivity;
import com.jalriza.healthtree.widget.CustomAppUpgradeDialog;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 网络访问工厂
 */
public class RequestFactory {
    private final static String TAG = "RequestFactory";
    /**
     * Prefix added to every URL by getUrl; while it is empty, task URLs are used exactly as given.
     */
    public static String ip = "";// IP
    /**
     * Used as the errcode of the made-up reply for a missing network; response() shows the toast
     * for this code even when isShowErrorMessage is false.
     */
    public static final int ERROR_CODE_WEB = -100;// 自定义错误码,网速问题提示
    public static final int ERROR_CODE_SERVER = -200;// 自定义错误码,服务器或通信问题
    /**
     * Returned when the server body is exactly "2"; response() then offers the re-login dialog
     * instead of parsing JSON.
     */
    public static final int ERROR_CODE_REPETITION_LOGIN = -300;//再次登录
    /**
     * Initial socket timeout handed to Volley's DefaultRetryPolicy in raiseRequest.
     */
    private static final int REQUEST_TIME_OUT_MILLS = 1000 * 60;// 60秒
    /**
     * A fixed pool of one thread, so httpUpload calls from all instances run one after another, in
     * the order they were submitted.
     */
    private static ExecutorService threads = Executors.newFixedThreadPool(1);
    /**
     * Static so that a later forced-upgrade prompt can dismiss a dialog shown by another instance
     * before it shows its own.
     */
    private static CustomAlertDialog.Builder dialog = null;
    /**
     * Written by parseHeaders on the network thread and read by checkVersion and showUpdatePrompt;
     * it keeps the last header seen and is shared by all instances.
     */
    private static ShsVersionInfo versionInfo = null;
    public static Dialog preDialog = null;
    public static Activity preActivity = null;
    /**
     * Part of the cache key built by task.getUrlId, so each user gets their own cached replies.
     */
    String username = null;
    private Activity currentActivity = null;
    /**
     * This flag and isShowErrorMessage persist between calls: overloads that take them overwrite
     * them, and raiseRequest(iTask) reuses whatever the last call set.
     */
    private boolean isShowDialog = true;
    private boolean isShowErrorMessage = true;
    /**
     * Stays null when the constructor gets a null context.
     */
    private ACache cache;

    /**
     * Only this constructor sets currentActivity; with a null activity, the cache and username are
     * left unset.
     */
    public RequestFactory(Activity act) {
        currentActivity = act;
        if (currentActivity != null) {
            cache = ACache.get(currentActivity, "webCache");
            username = (String) SharedPreferencesHelper.getInstance(currentActivity).get("username", "");
        }
    }


    /**
     * Leaves currentActivity null, so requests skip the network check and the progress dialog, and
     * response() shows no toasts until setCurrentActivity is called.
     */
    public RequestFactory(Context context) {
        if (context != null) {
            cache = ACache.get(context, "webCache");
            username = (String) SharedPreferencesHelper.getInstance(context).get("username", "");
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * Uses one flag for both the progress dialog and the error toasts.
     */
    public void httpUpload(boolean isdeal, final BaseHttpTask task) {
        httpUpload(getCurrentActivity(), isdeal, isdeal, task);
    }

    /**
     * The upload runs on the single worker thread and its reply is posted back to the UI thread of
     * the given activity, so response() and the task callbacks always run on the main thread.
     */
    @Deprecated
    public void httpUpload(final Activity activity, boolean isShowDialog,
                           boolean isShowErrorMessage, final BaseHttpTask task) {
        try {
            currentActivity = activity;
            this.isShowDialog = isShowDialog;
            this.isShowErrorMessage = isShowErrorMessage;
            // 判断网络是否可用
            if (!isNetworkConnected(currentActivity)) {
                //模拟STRING错误的返回
                String result = "{\"errcode\": -100,"
                        + "\"errmsg\":\"无法连接网络，请检查网络后重试\", \"data\": {},"
                        + "\"ret\": false}";
                // The made-up JSON goes through the normal parse: ret is false and errcode is
                // -100, so the user sees the errmsg toast and the task still gets onResponse.
                this.response(result, task);
                return;
            }
            if (isShowDialog) {
                ProgressDialogUtils.showProgressDialog(getCurrentActivity());
            }
            threads.execute(new Runnable() {
                public void run() {
                    Map<String, String> header = new HashMap<String, String>();
                    header.putAll(BaseHttpTask.getHeaders(currentActivity));

                    // Blocking call; this is why it runs on the worker thread and not on the
                    // caller's thread.
                    final String result = HttpRequestUtils.sendPostUpload(
                            getUrl(task.getUrl()), (HashMap) task
                                    .getParam(), header);

                    try {
                        // Uses the activity argument, not currentActivity, which a later call may
                        // have replaced in the meantime.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                response(result, task);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Error toasts are always on here, whatever was set before.
     */
    public void raiseRequest(boolean isShowDialog, final BaseHttpTask iTask) {
        raiseRequest(getCurrentActivity(), isShowDialog, true, iTask);
    }

    public void raiseRequest(boolean isShowDialog, boolean isShowErrorMessage, final BaseHttpTask iTask) {
        raiseRequest(getCurrentActivity(), isShowDialog, isShowErrorMessage, iTask);
    }

    /**
     * Stores both flags and the activity on the instance, then sends through the three-argument
     * raiseRequest with no tag and no cancel listener.
     */
    @Deprecated
    public void raiseRequest(Activity activity, boolean isShowDialog, boolean isShowErrorMessage, final BaseHttpTask iTask) {
        this.isShowDialog = isShowDialog;
        this.isShowErrorMessage = isShowErrorMessage;
        currentActivity = activity;
        raiseRequest(iTask);
    }

    /**
     * Passes the instance's current flags back in, so only the activity changes.
     */
    public void raiseRequest(Activity activity, final BaseHttpTask iTask) {
        raiseRequest(activity, isShowDialog, isShowErrorMessage, iTask);
    }

    /**
     * 使用当前的 isShowDialog 与 isShowErrorMessage 设置发起请求
     * @param iTask
     */
    public void raiseRequest(final BaseHttpTask iTask) {
        raiseRequest(iTask, null, null);
    }

    /**
     * Changes only isShowDialog; isShowErrorMessage keeps its last value.
     */
    public void raiseRequest(boolean isShowDialog, final BaseHttpTask iTask, final Object tag, DialogInterface.OnCancelListener cancelLis) {
        this.isShowDialog = isShowDialog;
        this.raiseRequest(iTask, tag, cancelLis);
    }

    /**
     * The main path: debug short-circuit, then cached answer, then network check and progress
     * dialog, then a Volley request built by the task's WebType.
     */
    public void raiseRequest(final BaseHttpTask iTask, final Object tag, DialogInterface.OnCancelListener cancelLis) {
        try {
            // When the debug hook returns true, no request is sent.
            if (DebugHttpFactory.debugParams(iTask, this))
                return;

            //检查是否有缓存，如果有缓存，则将缓存地数据返回
            if (iTask.isCache()) {
                // A cached hit is delivered at once with dataType 1, and the network request still
                // goes out, so a cached task can get onResponse twice: first from the cache, then
                // from the network.
                String cacheResult = cache.getAsString(iTask.getUrlId(username));
                if (cacheResult != null && !cacheResult.equals("")) {
                    // response() dismisses the progress dialog in its finally block, but that
                    // happens here, before the dialog below is shown, so the dialog still covers
                    // the network call.
                    this.response(cacheResult, iTask, 1);
                }
            }

            // 判断网络是否可用
            if (getCurrentActivity() != null) {
                // Runs only when an activity is set; with no activity the request is queued even
                // when offline.
                if (!isNetworkConnected(getCurrentActivity())) {
                    String result = "{\"errcode\": -100,"
                            + "\"errmsg\":\"无法连接网络，请检查网络后重试\", \"data\": {},"
                            + "\"ret\": false}";
                    this.response(result, iTask);
                    return;
                }

                if (isShowDialog) {
                    ProgressDialogUtils.showProgressDialog(getCurrentActivity(),cancelLis);
                }
            }

            RequestQueue queue = MyVolley.getRequestQueue();
            String url = getUrl(iTask.getUrl());
            int method = iTask.getMethod();
            Request<?> request = null;

            // With this Volley constructor the method follows from the body: params is never null
            // here, so the request is always a POST and task.getMethod() is not used.
            if (iTask.getWebType().equals(BaseHttpTask.WebType.JsonObjectType)) {
                // The task's parameter map becomes the JSON body.
                JSONObject params = new JSONObject(iTask.getParam());
                request = new JsonObjectRequest(url, params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject result) {
                                response(result, iTask);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        response(error, iTask);
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        if (getCurrentActivity() != null)
                            params.putAll(BaseHttpTask.getHeaders(getCurrentActivity()));
                        params.putAll(
                                iTask.getHeaders());
                        return params;
                    }

                    // Runs on Volley's network thread before delivery, so versionInfo is already
                    // set when response() calls checkVersion on the main thread.
                    @Override
                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                        parseHeaders(iTask, response);
                        return super.parseNetworkResponse(response);
                    }
                };
            } else if (iTask.getWebType().equals(BaseHttpTask.WebType.StringType)) {
                // Here the task's method is used, and the parameters are sent as form fields
                // through getParams.
                request = new StringRequest(method, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String result) {
                                response(result, iTask);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        response(error, iTask);
                    }
                }) {

                    // The cast assumes every parameter value is a String.
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        return (Map<String, String>) iTask.getParam();
                    }

                    /**
                     * Passing some request headers
                     */
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        if (getCurrentActivity() != null)
                            params.putAll(BaseHttpTask.getHeaders(getCurrentActivity()));
                        params.putAll(
                                iTask.getHeaders());
                        return params;
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(
                            NetworkResponse response) {
                        parseHeaders(iTask, response);
                        return super.parseNetworkResponse(response);
                    }
                };

            }
            // 设置访问超时
            request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIME_OUT_MILLS,
                    1, 1.0f));
            // The retry policy above allows one retry; with a backoff multiplier of 1.0, Volley
            // doubles the timeout for the retry, from 60 s to 120 s. The tag lets callers cancel
            // matching requests through the queue's cancelAll(tag).
            if (tag != null)
                request.setTag(tag);
            queue.add(request);
        } catch (Exception e) {
            // An exception while building the request leaves no callback to come, so the dialog
            // shown above is dismissed here.
            ProgressDialogUtils.dismissProgressDialog();
            e.printStackTrace();
        }
    }

    /**
     * 解析返回的头信息
     *
     * @param iTask
     * @param response
     */
    private void parseHeaders(BaseHttpTask iTask, NetworkResponse response) {
        // The header value is JSON mapped onto ShsVersionInfo; when a reply has no such header,
        // the previous value is kept.
        String info = response.headers.get("upgrade-info");
        if (info != null) {
            versionInfo = JSON.parseObject(info, ShsVersionInfo.class);
        }

    }

    /**
     * dataType 2 marks a live network or upload reply; 1 marks a cached reply, and 0 is logged as
     * test data.
     */
    private void response(Object result, BaseHttpTask task) {
        response(result, task, 2);
    }

    /**
     * Always builds a ShsResult that starts as ret=false, and always delivers it to
     * task.onResponse in the finally block, including on the early returns for errors and for the
     * "2" marker.
     */
    public ShsResult response(Object result, BaseHttpTask task, int dataType) {
        ShsResult shs = new ShsResult();
        shs.setRet(false);
        try {
            if (dataType == 0) {
                Log.i(TAG, "测试数据,网络请求信息:"
                        + "url=" + getUrl(task.getUrl()) + ",method="
                        + task.getMethod() + ",params:"
                        + task.getParam()
                        + ",header:"
                        + task.getHeaders()
                        + ",result=" + result);

            } else if (dataType == 1) {
                Log.i(TAG, "缓存数据:" + "url=" + getUrl(task.getUrl())
                        + ",method=" + task.getMethod() + ",params:"
                        + task.getParam()
                        + ",header:" + task.getHeaders()
                        + ",result=" + result);
            } else {
                Log.i(TAG, "网络请求信息:" + "url=" + getUrl(task.getUrl())
                        + ",method=" + task.getMethod() + ",params:"
                        + task.getParam()
                        + ",header:" + task.getHeaders()
                        + ",result=" + result);
            }

            // 处理google Response 为errorType时候的情况
            if (result == null || result instanceof VolleyError) {
                // Volley errors and null results end here: task.onError first, then errcode -200
                // and the network-unstable toast, then onResponse through the finally block.
                task.onError((VolleyError) result);
                shs.setErrcode(ERROR_CODE_SERVER);
                dealError();
                return shs;
            }
            String value = null;

            if (result instanceof JSONObject) {
                value = result.toString();
            } else {
                value = (String) result;
            }
            // The bare body "2" is not JSON; the code treats it as the account being signed in
            // elsewhere.
            if ("2".equals(value)) {
                // The prompt is skipped while the login screen is in front, so it does not stack
                // on top of it.
                if (this.getCurrentActivity() != null && this.getCurrentActivity().getClass() != LogInActivity.class) {
                    DialogUtils.showDialog(
                            this.getCurrentActivity(),
                            "提示",
                            "您的帐号已在其他终端登录",
                            "重新登录", null,
                            new LogoutWithoutNetRequestLis(), null, false);
                }
                shs.setErrcode(ERROR_CODE_REPETITION_LOGIN);
                return shs;
            }
            //版本检查,新版本数据在response的header里面，利用队列传入，所以放到header解析后调用
            try {
                // A failure in the version check is caught here so it cannot stop the reply from
                // being parsed.
                if (task.isCheckVersion()) {
                    checkVersion(task, versionInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 处理google Response 为正常或异常的情况
            try {
                // 处理正常请求,如ret 为false,则放到task中处理
                HashMap<String, Object> map = JsonParser.getMapFromJson(value);
                // Missing fields take defaults: ret is "false", errcode is "-1" and errmsg is
                // empty. ret counts as true only when its value reads exactly "true".
                shs.setRet("true".equals(MethodUtils.getValueFormMap("ret", "false",
                        map)));
                // A non-numeric errcode throws here; the catch below then leaves errmsg and data
                // unset.
                shs.setErrcode(Integer.valueOf(MethodUtils.getValueFormMap("errcode", "-1",
                        map)));
                shs.setErrmsg(MethodUtils.getValueFormMap("errmsg", "", map));
                Object data = map.get("data");
                shs.setData(data);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            //如果需要缓存，则对结果进行缓存
            try {
                if (task.isCache()) {
                    // Only String results are cached, so replies to JsonObjectRequest are never
                    // stored. The whole body is stored, under a key that depends on the user.
                    if (shs.isRet() && result != null && result instanceof String && !result.equals("")) {
                        ShsResult shsValue = formatShsResult((String) result);
                        // A second, stricter check: formatShsResult counts ret only when it is a
                        // real JSON boolean, so a ret given as the string "true" passes the check
                        // above but is not cached.
                        if (shsValue != null && shsValue.isRet())
                            cache.put(task.getUrlId(username), value);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // For example, offline with isShowErrorMessage false: errcode is -100, so the toast
            // still shows. For a server reply with ret false and errcode 5, the toast shows only
            // when isShowErrorMessage is true.
            try {
                // 只要不是正确的请求,都要显示错误提示
                if (!shs.isRet() && getCurrentActivity() != null && (shs.getErrcode() == ERROR_CODE_WEB || isShowErrorMessage)) {
                    BaseActivity.showToast(getCurrentActivity(), shs.getErrmsg());
                }
                task.onResponse(shs);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 关闭页面loading
            if (getCurrentActivity() != null)
                ProgressDialogUtils.dismissProgressDialog();
        }

        return shs;
    }

    /**
     * Returns false when there is no active network. The activity must be non-null.
     */
    public boolean isNetworkConnected(Activity activity) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null)
            return mNetworkInfo.isAvailable();
        return false;
    }

    /**
     * Shown only when an activity is set and error messages are turned on.
     */
    private void dealError() {
        try {
            if (getCurrentActivity() != null && isShowErrorMessage) {
                Toast.makeText(getCurrentActivity(), "当前网络环境不稳定，请稍后再试",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查新版本
     *
     * @param iTask
     */

    private void checkVersion(BaseHttpTask iTask, ShsVersionInfo versionInfo) {
        // Prompts only when the offered version is newer than the installed one and the update
        // level is not 0. Level 3 always prompts; other levels also prompt when no earlier prompt
        // was saved or when the installed version has reached the saved one, and otherwise follow
        // the level's own limit.
        Log.i("sb", "checkVersion is called.");
        if (versionInfo != null && currentActivity != null) {
            String nowV = null;
            try {
                nowV = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String newVersion = versionInfo.getVersion();
            int newVersionUpdateLevel = versionInfo.getUpdatelevel();
            Log.i("sb", "update level is " + newVersionUpdateLevel);
            // For example, installed "1.2" and offered "1.3" at level 1 compare as 1, so the
            // prompt logic goes on.
            if (compareVersion(newVersion, nowV) > 0 && newVersionUpdateLevel != 0) {
                if (newVersionUpdateLevel == 3)
                    showUpdatePrompt(newVersion, newVersionUpdateLevel);
                else {
                    // The version recorded by saveUpdatePrompt the last time a prompt was shown.
                    Object obj = SharedPreferencesHelper.getInstance(currentActivity)
                            .get("updatePromptVersion", String.class, null);
                    if (obj != null) {
                        String oldUpdatePromptVersion = (String) obj;
                        // If the installed version is at least the one last prompted for, the
                        // earlier prompt is treated as handled and the new version is offered.
                        if (compareVersion(nowV, oldUpdatePromptVersion) >= 0)
                            showUpdatePrompt(newVersion, newVersionUpdateLevel);
                        else {
                            boolean needPrompt = false;
                            switch (newVersionUpdateLevel) {
                                // Level 1 prompts at most once per calendar day, by comparing
                                // today's yyyy-MM-dd date with the saved updatePromptDate.
                                case 1: {
                                    String dateNow = DateUtils.date2String(new Date(), "yyyy-MM-dd");
                                    if (!dateNow
                                            .equals((String) SharedPreferencesHelper.getInstance(currentActivity).get("updatePromptDate", "")))
                                        needPrompt = true;
                                    break;
                                }
                                // Level 2 prompts at most once per app start, through the flag in
                                // AppEngine that saveUpdatePrompt sets.
                                case 2:
                                    if (!AppEngine.isUpdateIsPromptThisStart())
                                        needPrompt = true;
                                    break;
                                default:
                                    break;
                            }
                            if (needPrompt) {
                                showUpdatePrompt(newVersion, newVersionUpdateLevel);
                            }
                        }

                    } else {
                        showUpdatePrompt(newVersion, newVersionUpdateLevel);
                    }
                }
            }
        }
    }

    /**
     * Compares dotted versions part by part as numbers and returns -1, 0 or 1; a missing part
     * counts as 0. "1.10" against "1.9" gives 1, because 10 > 9, and "1.2" against "1.2.0" gives
     * 0.
     */
    public static int compareVersion(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int firstPart = i < firstParts.length ? versionPart(firstParts[i]) : 0;
            int secondPart = i < secondParts.length ? versionPart(secondParts[i]) : 0;
            if (firstPart != secondPart)
                return firstPart < secondPart ? -1 : 1;
        }
        return 0;
    }

    /**
     * Keeps only the digits in a part, so "3b" gives 3, and a part with no digits gives 0.
     */
    private static int versionPart(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * 判断当前Activity是否在前台（避免后台生命周期中进行UI更新出现崩溃）
     *
     * @return 在前台：true，反之：false
     */
    private boolean isCurrentActivity() {
        // Reads the top activity of the running task from ActivityManager and compares its class
        // name with currentActivity's.
        ActivityManager am = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        return cn.getClassName().equals(currentActivity.getClass().getName());

    }

    /**
     * Shows nothing unless currentActivity is in front. After showing a dialog it records the
     * prompt so checkVersion can limit repeats.
     */
    public void showUpdatePrompt(String newVersion, int updateLevel) {
        if (!isCurrentActivity())
            return;
        ProgressDialogUtils.dismissProgressDialog();
        String text = "";
        // Detail text is split on '#' after decoding, with one line per piece; if there is no
        // detail, a fixed message is shown.
        if (TextUtils.isEmpty(versionInfo.getDetail())) {
            text = "检测到新版本！";
        } else {
            try {
                String[] prompts = Code64.decrypt(versionInfo.getDetail()).split("#");
                for (int i = 0; i < prompts.length; i++)
                    text += prompts[i] + "\n";

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Levels below 3 get a "later" button with no listener, which only closes the dialog.
        if (updateLevel < 3)
            dialog = DialogUtils.showDialog(
                    currentActivity,
                    "更新提示", text, "马上更新", "以后再说",
                    new DownloadLis(newVersion), null, false);
        else {
            // At level 3 any earlier upgrade dialog is dismissed first. The second button exits
            // through LogoutLis, so the user must update or log out.
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = DialogUtils.showDialog(
                    currentActivity,
                    "更新提示", text, "马上更新", "退出程序",
                    new DownloadLis(newVersion),
                    new LogoutLis(), false);
        }
        // Called every time a dialog is shown, so the date, the version and the per-start flag are
        // all set.
        saveUpdatePrompt(newVersion);
    }

    /**
     * A null version saves nothing.
     */
    private void saveUpdatePrompt(String version) {
        if (version != null) {
            String dateNow = DateUtils.date2String(new Date(), "yyyy-MM-dd");
            SharedPreferencesHelper.getInstance(currentActivity).put("updatePromptDate", dateNow);
            SharedPreferencesHelper.getInstance(currentActivity).put("updatePromptVersion", version);
            AppEngine.setUpdateIsPromptThisStart(true);
        }
    }

    /**
     * Starts the download only for the positive button; any other button just closes the dialog.
     */
    public class DownloadLis implements
            DialogInterface.OnClickListener {
        private String newV;

        public DownloadLis(String newV) {
            this.newV = newV;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 用户也可以不进行升级，采取推迟升级，不在此提醒
            dialog.dismiss();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                downloadApp(newV);
            }

        }

    }


    /**
     * Fills the version into the URL template and adds the ip prefix. With the template as shown,
     * the URL ends in ".html" rather than ".apk", so the file is saved under the app download path
     * as the current time in milliseconds plus ".apk".
     */
    public void downloadApp(String ver) {
        String url = String.format(
                getUrl("https://api.health-service.example/healthtree-patient/upgrade/v/%s.html"), ver);
        String savPath = FileUtils.getAppDownloadPath(currentActivity);
        // An ".apk" URL keeps its own file name, taken from the text after the last '/'.
        if (url.endsWith(".apk")) {
            int index = url.lastIndexOf("/");
            savPath += url.substring(index + 1);
        } else {
            savPath += System.currentTimeMillis() + ".apk";
        }
        CustomAppUpgradeDialog.getInstance().showUpgradeAppDialog(currentActivity, url, true, "下载新版本", savPath, true);
    }

    /**
     * Sends a logout request with no dialog and no toasts, then clears the login state and
     * finishes the activity.
     */
    public class LogoutLis implements
            DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The URL this task returns still goes through getUrl, so the ip prefix is put in
            // front of it.
            raiseRequest(currentActivity, false, false, new BaseHttpTask() {
                @Override
                public String getUrl() {
                    return "http://api.health-service.example/healthtree-patient/passport/logout.json";
                }

                @Override
                public void onResponse(Object shs) {
                    // onResponse always runs from response()'s finally block, so the local logout
                    // happens even when the request fails.
                    AppEngine.setUpdateIsPromptThisStart(false);
                    //退出
                    BaseActivity.destroyActivity();
                    BaseActivity.clearLoginInfo(currentActivity);
                    currentActivity.finish();
                }

                @Override
                public boolean isCheckVersion() {
                    return false;
                }
            });

        }

    }

    /**
     * Logs out on this device only: the stored token is cleared and the login screen opens, with
     * no server call.
     */
    public class LogoutWithoutNetRequestLis implements
            DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            AppEngine.setUpdateIsPromptThisStart(false);
            //退出
            SharedPreferencesHelper.getInstance(currentActivity).put("shstoken", "");
            // firstLogIn=false is passed so the login screen knows this is a return login.
            Intent intent = new Intent(currentActivity, LogInActivity.class);
            intent.putExtra("firstLogIn", false);
            currentActivity.startActivity(intent);
        }
    }

    /**
     * Plain concatenation with no separator added; ip "h" and url "/a" give "h/a".
     */
    public String getUrl(String url) {
        return ip + url;
    }

    /**
     * Parses a raw reply on its own, separately from response(); on empty input or a parse failure
     * it returns a ShsResult with only its defaults.
     */
    private ShsResult formatShsResult(String result) {
        ShsResult shs = new ShsResult();
        try {
            if (result != null && !result.equals("")) {
                HashMap<String, Object> map = JsonParser.getMapFromJson(result);
                Object ret = map.get("ret");
                // Only a JSON boolean counts; a string "true" leaves ret false.
                if (ret != null && ret instanceof Boolean) {
                    shs.setRet((Boolean) ret);
                } else {
                    shs.setRet(false);
                }
                Object errcode = map.get("errcode");
                if (errcode != null) {
                    // Numbers and numeric strings both work through string conversion; other
                    // values throw, and the catch returns what was filled in so far.
                    shs.setErrcode(Integer.valueOf("" + errcode));
                } else {
                    shs.setErrcode(-1);
                }
                Object errmsg = map.get("errmsg");
                if (errmsg != null) {
                    shs.setErrmsg(errmsg.toString());
                } else {
                    shs.setErrmsg(null);
                }
                Object data = map.get("data");
                shs.setData(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shs;
    }

}
