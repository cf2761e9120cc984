/*
 * Runs the splash screen: it shows a cached launch image, prefetches data and, after two seconds,
 * moves on to the guide or home screen. When a shstoken header exists, initAPP stores the advert
 * list and the freeTitle text in shared preferences. upData asks the server for the current splash
 * image version. If that version is newer than welcomeKey, GetImageTask downloads welcome.jpg into
 * the welcome directory and then records the version, so the new image appears on a later launch.
 * initImg must run before upData, because upData and GetImageTask read the width, height, oldCode
 * and path it sets.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.FileUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.velnovex.demotime.WindowHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WelComeActivity extends BaseActivity {

    private ImageView iv;
    private GetIpAsyncTask ipTask;
    /**
     * Window size, left at 0 until initImg reads it from WindowHelper; upData sends both values as
     * request parameters.
     */
    int height = 0;
    int width = 0;
    /**
     * Version of the cached splash image, taken from welcomeKey; it is 0 when nothing has been
     * downloaded yet.
     */
    int oldCode;
    /**
     * Directory that holds welcome.jpg. It is set in initImg and read by GetImageTask on its
     * background thread.
     */
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Setup runs inside one try, so an exception in any step is printed and the steps after it
        // are skipped.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_welcome);

            iv = (ImageView) findViewById(R.id.web_image);

            // initImg must come before upData, because upData's parameters and response handling
            // read the fields it fills in.
            initAPP();
            initImg();

            initViewAndData();
            upData();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void upData() {

        requestFactory.raiseRequest(false, false, new BaseHttpTask() {

            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(Object shs) {

                if (shs instanceof ShsResult) {

                    ShsResult data = (ShsResult) shs;
                    if (data.isRet()) {
                        HashMap<String, String> info = (HashMap<String, String>) data
                                .getData();

                        // code must be an integer string; a missing or non-numeric value makes
                        // parseInt throw NumberFormatException inside this callback.
                        int newCode = Integer.parseInt(info.get("code"));
                        // Example: a stored welcomeKey of 3 and a server code of 4 start a
                        // download; a code of 3 or lower does nothing.
                        if (newCode > oldCode) {

                            // This local path shadows the field, so the field still names the
                            // download directory that GetImageTask writes into.
                            String path = info.get("imgUrl");
                            path = ImageUtils.getImgUrl(path);

                            GetImageTask task = new GetImageTask();
                            // The new code travels as a string and is parsed back in GetImageTask,
                            // so it is stored only after the download finishes.
                            task.execute(path, newCode + "");
                        }
                    }
                }

            }

            @Override
            public String getUrl() {

                return "http://api.clinic-service.example/healthtree-patient/passport/start/page.json";
            }

            @Override
            public Map<String, ? extends Object> getParam() {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("deviceType", "android");
                map.put("width", width + "");
                map.put("height", height + "");

                return map;
            }

            @Override
            public boolean isCheckVersion() {
                return false;
            }
        });

    }

    private void initImg() {

        height = WindowHelper.getInstance(this).getWindowHeight();
        width = WindowHelper.getInstance(this).getWindowWidth();

        // The default of 0 means that, on first launch, any positive server code triggers a
        // download.
        oldCode = (Integer) sharedHelper.get("welcomeKey", 0);
        path = FileUtils.getWelcomeFilePath(this);
        File file = new File(path, "welcome.jpg");
        // When no cached file exists, the ImageView keeps whatever image the layout gives it.
        if (file.exists()) {

            iv.setImageBitmap(BitmapFactory.decodeFile(path + File.separator
                    + "welcome.jpg"));
        }

    }

    private void initAPP() {
        try {
            // Both prefetch requests are sent only when the shstoken header is non-null and
            // non-empty.
            String shstoken = (String) BaseHttpTask.getHeaders(this).get(
                    "shstoken");
            if (shstoken != null && !"".equals(shstoken)) {

                // 获取广告列表
                requestFactory.raiseRequest(false, false, new BaseHttpTask() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResponse(Object shs) {

                        ShsResult result = (ShsResult) shs;
                        if (result.isRet()
                                && result.getData() instanceof List<?>) {
                            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result
                                    .getData();
                            // The advert list is stored as one JSON string under adverJSON,
                            // replacing any earlier value.
                            String json = JSON.toJSONString(list);
                            sharedHelper.put("adverJSON",
                                    json);
                        }
                    }

                    @Override
                    public boolean isCheckVersion() {

                        return false;
                    }

                    @Override
                    public String getUrl() {

                        return "http://api.clinic-service.example/healthtree-patient/advert/getList.json";
                    }
                });

                // 获取 freeTitle 文案
                requestFactory.raiseRequest(false, false, new BaseHttpTask() {

                    @Override
                    public void onResponse(Object shs) {
                        ShsResult result = (ShsResult) shs;
                        if (result.isRet() && result.getData() instanceof HashMap<?, ?>) {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> row = (HashMap<String, Object>) result.getData();
                            // The description value, or "" when it is absent, is stored as
                            // freeTitle.
                            String freeTitle = MethodUtils.getValueFormMap("description", "", row);
                            sharedHelper.put("freeTitle", freeTitle);
                        }
                    }

                    @Override
                    public boolean isCheckVersion() {
                        return false;
                    }

                    @Override
                    public String getUrl() {
                        return "http://api.clinic-service.example/healthtree-patient/problem/copywriter.json";
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initViewAndData() {
        try {
            // The task runs on the Timer's own background thread 2000 ms after scheduling, and it
            // starts the next activity from that thread.
            TimerTask task = new TimerTask() {
                public void run() {
                    try {
                        String shstoken = (String) SharedPreferencesHelper.getInstance(
                                WelComeActivity.this).get("shstoken",
                                "");
                        boolean isShowNag = (Boolean) SharedPreferencesHelper
                                .getInstance(WelComeActivity.this).get(
                                        "isShowNag", true);
                        int nag_version = (Integer) SharedPreferencesHelper.getInstance(
                                WelComeActivity.this).get("nag_version", 0);
                        // 设置了不再显示引导页，且当前版本号不大于记录的版本时，
                        // 直接进入首页，否则显示引导页
                        if (isShowNag || getVersionCode() > nag_version)
                            GotoNag();
                        else
                            GotoHome();
                        WelComeActivity.this.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            Timer timer = new Timer();
            timer.schedule(task, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReturn() {
    }

    /** 下载启动页图片，完成后记录其版本号 **/
    class GetImageTask extends AsyncTask<String, Integer, Void> {
        @Override
        protected Void doInBackground(String... params) {

            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url
                        .openConnection();
                int length = conn.getContentLength();

                System.out.println("length:" + length);
                int code = conn.getResponseCode();

                in = conn.getInputStream();

                File file = new File(path);
                // mkdirs creates any missing parent directories, so the first download works
                // before the folder exists.
                if (!file.exists()) {
                    file.mkdirs();
                }
                String filename = "welcome.jpg";
                File file2 = new File(file, filename);
                out = new FileOutputStream(file2);
                byte[] buff = new byte[1024];
                int len = 0;

                // Copies the response body in 1024-byte chunks until read returns -1 at end of
                // stream.
                while ((len = in.read(buff)) != -1) {
                    out.write(buff, 0, len);
                }

                // welcomeKey is written only after the whole body has been copied. If any step
                // throws, oldCode stays as it was and the next launch tries the download again.
                sharedHelper.put("welcomeKey", Integer.parseInt(params[1]));
                System.out.println("下载完成");

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed and the connection released whether the copy succeeded
                // or threw.
                FileUtils.closeQuietly(out);
                FileUtils.closeQuietly(in);
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return null;

        }

    }

    @Override
    public void onBackPressed() {
        // 屏蔽故意点返回

    }

    /**
     * Sends a GET to params[0] and returns the body with its last character removed. It pads the
     * total time to at least two seconds, then opens the home screen whatever the result.
     */
    class GetIpAsyncTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            long sectime = SystemClock.elapsedRealtime();
            String retStr = null;
            String url = params[0];
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response;
            try {
                response = httpClient.execute(httpGet);
                if (response.getStatusLine().getStatusCode() == 200) {
                    retStr = EntityUtils.toString(response.getEntity());
                    LogUtils.showLog("get ip OK!");
                    LogUtils.showLog(retStr);
                    // Example: a body "abc;" becomes "abc"; a one-character body is returned
                    // unchanged.
                    if (retStr.length() > 1) {
                        retStr = retStr.substring(0, retStr.length() - 1);
                    }
                }
                long end = SystemClock.elapsedRealtime();
                long totalSpeed = end - sectime;
                // Example: a request that took 600 ms leads to a 1400 ms sleep, so the task lasts
                // about 2000 ms in total.
                if (totalSpeed < 2000) {
                    Thread.sleep(2000 - totalSpeed);
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return retStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                result.trim().equals("");
            }
            // 启动主界面
            Intent intent = new Intent(WelComeActivity.this, HomeActivity.class);
            WelComeActivity.this.startActivity(intent);
            WelComeActivity.this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result coming back to this activity closes the splash screen.
        finish();
    }

    /**
     * Each Goto helper starts its target screen and finishes the splash, so the splash is not left
     * on the back stack.
     */
    private void GotoNag() {
        Intent intent = new Intent(WelComeActivity.this, NagtiveActivity.class);
        startActivity(intent);
        finish();
    }

    private void GotoHome() {
        Intent intent = new Intent(WelComeActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    private void GotoLogin() {
        Intent intent = new Intent(WelComeActivity.this, LogInActivity.class);
        startActivity(intent);
        finish();
    }

}
