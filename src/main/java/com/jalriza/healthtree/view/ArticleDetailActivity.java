/*
 * Shows one article in a WebView, with a comment bar under it and a share action in the title bar.
 * The first page comes from the "url" extra and the article id from the "uuid" extra. As the user
 * follows links, the id is read again from each URL, except on the first load of a page opened
 * with the "msg" extra. Comment counts are fetched per id into countMap and shown in tvNumber.
 * While the keyboard is up, the bar shows the send button in place of the count. onCreate must run
 * initData before findViews, because findViews already requests the count for uuid.
 */
package com.jalriza.healthtree.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.ShareUtils;
import com.velnovex.demotime.WindowHelper;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.CustomKeybordLis;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({
        "SetJavaScriptEnabled", "NewApi"
})
public class ArticleDetailActivity extends BaseActivity implements OnClickListener {

    private WebView wb;
    // Article id used by the count, share and comment requests. The intent's value replaces it
    // first, and later each page URL the WebView reaches replaces it.
    private String uuid = "";// 文章编号
    private String url;
    private String title;
    private CNavigationBar titlBar;// 自定义标题栏
    private Button btnSend;
    private EditText etContent;
    private CustomKeybordLis bordLis;
    private LinearLayout llCommentNumber;
    private TextView tvNumber;
    // Count text of the article on screen, kept as the server sent it so submitComment can add one
    // to it.
    private String commentCount;
    // Counts already fetched, keyed by article id, so a page reached by back navigation shows its
    // count in onPageFinished without a new request.
    private HashMap<String, String> countMap;
    private ShareUtils shareUtils;
    // Request code for the comment list; only its OK result triggers a count refresh in
    // onActivityResult.
    private int COMMENT_LIST = 9;
    // One-shot flags: isFirst covers the first link handled in shouldOverrideUrlLoading and
    // isFistFinished the first onPageFinished. When isMsg is set, each lets its first event keep
    // the intent's uuid.
    private boolean isFirst = true;
    private boolean isFistFinished = true;
    // Overwritten in initData by the "msg" extra, which defaults to false when absent.
    private boolean isMsg = true;
    // App launched when installed, or checked for, when the page follows the fixed download-page
    // link.
    String packageName = "com.jalriza.buymedicine";
    private int OPEN_LOGIN = 111;
    // Window height, used in addLis to tell a keyboard opening from other resizes.
    private int winHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);
        winHeight = WindowHelper.getInstance(this).getWindowHeight();

        // Order matters: initData fills uuid and url; findViews binds the views and requests the
        // count; initWebView loads url and needs titlBar and tvNumber bound; addLis attaches
        // listeners to the bound views.
        initData();
        findViews();
        initWebView();
        addLis();
    }

    private void initData() {
        uuid = getIntent().getStringExtra("uuid");
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        isMsg = getIntent().getBooleanExtra("msg", false);
    }

    private void addLis() {

        // A drop of more than a third of the window height between two nonzero heights counts as
        // the keyboard opening. Example: winHeight 1920 gives a threshold of 640, and oldh 1800 to
        // h 1000 is a drop of 800, so the send button replaces the count. A smaller change, a
        // growth or a zero height shows the count again.
        bordLis.setonSizeChangedListener(new CustomKeybordLis.OnSizeChangedListener() {
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                if (h != 0 && oldh != 0 && (oldh - h) > (winHeight / 3)) {
                    llCommentNumber.setVisibility(View.GONE);
                    btnSend.setVisibility(View.VISIBLE);
                } else {
                    llCommentNumber.setVisibility(View.VISIBLE);
                    btnSend.setVisibility(View.GONE);
                }
            }
        });

        // Title bar item (3, 2) shares the current article: it asks the server for share data for
        // uuid and opens the share panel with the reply.
        titlBar.setOnItemclickListner(3, 2, new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                requestFactory.raiseRequest(true, new BaseHttpTask() {
                    @SuppressWarnings("unchecked")
					@Override
                    public void onResponse(Object shs) {
                        if (shs instanceof ShsResult) {
                            ShsResult ret = (ShsResult) shs;
                            if (ret.isRet()) {
                                HashMap<String, Object> data = (HashMap<String, Object>) ret.getData();
                                LogUtils.showLog(data.toString());
                                String title = (String) data.get("title");
                                String content = (String) data.get("content");
                                String imgUrl = ImageUtils.getImgUrl((String) data.get("imageUri"));
                                // The share link is the fixed service base followed by the
                                // relative "advertUrl" from the response.
                                String shareUrl = "http://api.patient-service.example/healthtree-patient" + (String) data.get("advertUrl");
                                LogUtils.showLog("title = " + title);
                                LogUtils.showLog("content = " + content);
                                LogUtils.showLog("imgUrl = " + imgUrl);
                                LogUtils.showLog("shareUrl = " + shareUrl);
                                // Share content is set first so that openShare has something to
                                // show.
                                shareUtils.initShared(title, content, shareUrl, new UMImage(mActivity, imgUrl), null);
                                shareUtils.openShare();
                            } else
                                LogUtils.showLog("获取文章详细信息失败");
                        }
                    }

                    @Override
                    public String getUrl() {
                        return "http://api.patient-service.example/healthtree-patient/advert/share.json";
                    }

                    @Override
                    public Map<String, ? extends Object> getParam() {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("UUID", uuid);
                        return params;
                    }
                });
            }
        });

        // The count area and the send button both go to onClick, which tells them apart by view
        // id.
        llCommentNumber.setOnClickListener(this);
        btnSend.setOnClickListener(this);
    }

    private void findViews() {
        bordLis = (CustomKeybordLis) findViewById(R.id.keyBordLis);
        wb = (WebView) findViewById(R.id.article_web);
        etContent = (EditText) findViewById(R.id.comment_send_content);
        llCommentNumber = (LinearLayout) findViewById(R.id.ll_comment_number);
        btnSend = (Button) findViewById(R.id.comment_send);
        tvNumber = (TextView) findViewById(R.id.tv_comment_number);
        titlBar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
        shareUtils = new ShareUtils(this);
        countMap = new HashMap<String, String>();
        // uuid already holds the intent's id here because initData ran before findViews.
        getCommentCount();

    }

    // 加载webview
    private void initWebView() {
        WebSettings webSettings = wb.getSettings();
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setDomStorageEnabled(true);// 开启DOM
        webSettings.setBuiltInZoomControls(false);// 设置内置的缩放控件。
        // 若为false，则该WebView不可缩放
        webSettings.setBuiltInZoomControls(false);// 隐藏原生的缩放控件
        webSettings.setUseWideViewPort(false);
        webSettings.setAllowFileAccess(true); // 允许访问文件
        // JavaScript must be on so that page scripts can call getDoctorDetail and searchDoctor
        // through the "jsObject" bridge.
        webSettings.setJavaScriptEnabled(true);// 打开js 开关

        webSettings.setAppCacheEnabled(true);
        wb.loadUrl(url);
        // Exposes this activity to page scripts as jsObject; only methods marked
        // @JavascriptInterface can be called from them.
        wb.addJavascriptInterface(this, "jsObject");
        wb.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("url = ", url);
                boolean flag;
                // The fixed download-page link never loads inside the WebView. If packageName is
                // installed, that app is launched; otherwise the link opens in an external viewer.
                // Returning true tells the WebView the URL is handled.
                if ("http://a.app.qq.com/o/simple.jsp?pkgname=com.jalriza.buymedicine".equals(url)) {
                    PackageManager packageManager = getPackageManager();
                    if (hasInstall(packageManager, packageName)) {
                        Intent intent = null;
                        intent = packageManager.getLaunchIntentForPackage(packageName);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.jalriza.buymedicine");
                        intent.setData(content_url);
                        startActivity(intent);
                    }
                    flag = true;

                } else {
                    // The first link followed from a page opened with "msg" keeps the intent's
                    // uuid. Every other link sets uuid from its URL and fetches that article's
                    // count.
                    if (isMsg && isFirst) {
                        flag = false;
                    } else {

                        // The id is the text between the last slash and the last dot, so
                        // .../detail/abc123.html gives abc123. If no dot follows the last slash,
                        // substring throws; the exception is caught and uuid keeps its old value.
                        int index1 = url.lastIndexOf("/");
                        int index2 = url.lastIndexOf(".");
                        try {
                            uuid = url.substring(index1 + 1, index2);// 从webview取出该uuid
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getCommentCount();
                        // false lets the WebView load the URL itself.
                        flag = false;
                    }
                    // Cleared on any link other than the download page, including a link that kept
                    // the intent's uuid.
                    isFirst = false;
                }
                return flag;
            }

            // webview加载完毕
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (view != null) {
                    // The title bar follows the page title both here and in onReceivedTitle below.
                    titlBar.setCenterText(view.getTitle());
                    // Same rule as in shouldOverrideUrlLoading: the first finished load of a "msg"
                    // page keeps the intent's uuid, and later loads read it from the URL. This
                    // also covers pages reached through goBack, where no link is intercepted.
                    if (isMsg && isFistFinished) {
                    } else {
                        int index1 = url.lastIndexOf("/");
                        int index2 = url.lastIndexOf(".");
                        try {
                            uuid = url.substring(index1 + 1, index2);// 从webview取出该uuid
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    isFistFinished = false;
                    // Shows a cached count for the page; an id not fetched yet leaves the label as
                    // it was.
                    String count = countMap.get(uuid);
                    if (!TextUtils.isEmpty(count))
                        tvNumber.setText(count);
                }

            }
        });
        wb.setWebChromeClient(new WebChromeClient() {
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titlBar.setCenterText(title);
            }
        });
    }

    private boolean hasInstall(PackageManager pm, String name) {
        // Scans every installed package and compares names without regard to case. Flags 0 asks
        // for no extra package details.
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packInfo = packages.get(i);
            if (packInfo.packageName.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    // 界面点击事件
    public void onClick(View v) {
        Intent intent = null;
        boolean isStartAct = false;
        // The count area opens the comment list for uuid. Send posts the typed comment when logged
        // in and otherwise opens the login screen.
        switch (v.getId()) {
            case R.id.ll_comment_number:
                intent = new Intent(this, CommentsActivity.class);
                intent.putExtra("comment_uuid", uuid);
                startActivityForResult(intent, COMMENT_LIST);
                isStartAct = false;
                break;
            case R.id.comment_send:
                if (AppEngine.hasLogIn())
                    articleComment();
                else {
                    intent = new Intent(this, LogInActivity.class);
                    startActivityForResult(intent, OPEN_LOGIN);
                    isStartAct = false;
                }
                break;
        }
        if (isStartAct) {
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        // Only an OK result from the comment list refetches the count; the login request's result
        // is not handled here.
        if (arg0 == COMMENT_LIST && arg1 == RESULT_OK) {
            getCommentCount();
        }
    }

    // 获得该文章的评论数量
    public void getCommentCount() {
        // uuid is copied here. A response that arrives after the user has moved to another article
        // is then cached under the id it was asked for, and it updates the label only if that id
        // is still current.
        final String requestUuid = uuid;
        requestFactory.raiseRequest(this, new BaseHttpTask() {

            @Override
            public String getUrl() {
                return String.format("http://api.patient-service.example/healthtree-patient/article/getRemarkList/%s/%s/%s.json",
                        requestUuid, "1", "1");
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(Object shs) {
                if (shs instanceof ShsResult) {
                    ShsResult result = (ShsResult) shs;
                    if (result.isRet()) {
                        HashMap<String, Object> data = (HashMap<String, Object>) result.getData();
                        // The count is kept as the server's string and is not parsed here.
                        String count = (String) data.get("count");
                        countMap.put(requestUuid, count);
                        if (TextUtils.equals(requestUuid, uuid)) {
                            commentCount = count;
                            tvNumber.setText(commentCount);
                        }
                    }

                }
            }
        });
    }

    // 评论
    private void articleComment() {
        // Trimmed text must be non-empty and at most 100 characters. 100 characters pass, 101 show
        // comment_max, and blank text shows comment_null.
        String content = etContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            toast(getResources().getString(R.string.comment_null));
        } else if (content.length() > 100) {
            toast(getResources().getString(R.string.comment_max));
        } else {
            submitComment(content);
        }
    }

    // 提交评论
    private void submitComment(final String content) {
        requestFactory.raiseRequest(this, new BaseHttpTask() {

            @Override
            public String getUrl() {
                return "http://api.patient-service.example/healthtree-patient/article/publishArticle.json";
            }

            @Override
            public Map<String, ? extends Object> getParam() {
                HashMap<String, String> param = new HashMap<String, String>();
                // uuid is read when the request is built, so it is the article on screen at that
                // moment.
                param.put("uuid", uuid);
                // getUser_2 loads the stored patient if needed, so uid is that patient's id.
                param.put("uid", getUser_2().getId());
                param.put("content", content);
                return param;
            }

            @Override
            public void onResponse(Object shs) {
                if (shs instanceof ShsResult) {
                    ShsResult result = (ShsResult) shs;
                    if (result.isRet()) {
                        toast((String) result.getData());
                        etContent.setText("");
                        // Adds one to the shown count without refetching. "7" becomes "8", and an
                        // empty count becomes "1". A count that does not parse leaves the label
                        // unchanged.
                        int count = 0;
                        try {
                            if (!TextUtils.isEmpty(commentCount))
                                count = Integer.parseInt(commentCount);
                        } catch (Exception e) {
                            return;
                        }
                        count++;
                        commentCount = count + "";
                        tvNumber.setText(commentCount);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void getDoctorDetail(String doctorId) {
        Intent intent = new Intent(this, DoctorDetailsActivity.class);
        intent.putExtra("docId", doctorId);
        startActivity(intent);
    }

    @JavascriptInterface
    public void searchDoctor() {
        // Logged-in users go to the consultation screen; others go to login.
        boolean isLogIn = AppEngine.hasLogIn();
        if (isLogIn) {
            Intent intent = new Intent(this, FreeConsultationActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, LogInActivity.class);
            startActivity(intent);
        }
    }

    // BaseActivity's version already wires title bar item (3, 0) to onReturn. This wires the same
    // item again, to goback, so the back button steps through web history first. It runs from
    // onCreate before findViews, and goback reads wb only when clicked.
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        View nb = findViewById(R.id.cnb_titlebar);
        if (nb != null && nb instanceof CNavigationBar) {
            CNavigationBar cnb = (CNavigationBar) nb;
            cnb.setOnItemclickListner(3, 0, new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    goback();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so BaseActivity.onKeyDown, which calls onReturn and
        // finishes, never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goback();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goback() {
        // Earlier web pages come first; the screen closes only when the WebView has no history
        // left.
        if (wb.canGoBack()) {
            wb.goBack();
        } else {
            finish();
        }
    }

}
