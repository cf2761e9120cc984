/*
 * Shows a paged list of doctors from a search endpoint, filtered by a chosen province and city, a
 * department and free-text search, and opens a doctor's details when a row is tapped. Filter state
 * lives in fields (currentCity, leftPos1, currentDepartment, outDepartmentId, condition) that
 * getParam reads whenever a page request is built. For that reason every filter change resets
 * curLoadPage to 1 and reloads with refresh, so the list is replaced rather than appended. Each
 * picker chains two requests: first the top-level list, then the children of its first entry, and
 * only then a two-column popup whose left clicks refetch the right column. After the details
 * screen reports success, the list reloads and the back action hands RESULT_OK to the caller.
 */
package com.jalriza.healthtree.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.CCity;
import com.jalriza.healthtree.domain.CIdName;
import com.jalriza.healthtree.domain.CProvince;
import com.jalriza.healthtree.domain.CVerifyInfo;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.ViewUtils;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddDoctorActivity extends BaseActivity {
    private CVerifyInfo cVerifyInfo;

    private XListView lvDoctor;
    private LinearLayout llSelectCity;
    private LinearLayout llSelectDepartment;
    private MyAdapter adapter;
    /**
     * Rows of the doctor list, each a map keyed by server field names such as doctorId and
     * doctorName. The adapter wraps this same list instance, so loadData changes it in place and
     * then notifies the adapter.
     */
    private ArrayList<HashMap<String, Object>> docList;
    /**
     * Stays null until the province request succeeds. While it is null, getParam sends provinceId
     * "-1"; after that it sends the id at index leftPos1.
     */
    private ArrayList<CProvince> requestListPro;
    private ArrayList<CCity> requestListCity;
    /**
     * Null means no city filter, which is sent as cityId "-1". It is set from requestListCity when
     * a right-column city is clicked.
     */
    private CCity currentCity = null;
    /**
     * Null means no department filter, which is sent as departId "-1". It is taken from
     * innerDepartmenList when a right-column department is clicked.
     */
    private CIdName currentDepartment = null;
    private ArrayList<CIdName> outListBig;
    /**
     * Id of the top-level department whose child was picked. Null or empty is sent as departmentId
     * "-1".
     */
    private String outDepartmentId;
    private TextView tvCity;
    private TextView tvDepartment;
    /**
     * Search text sent as searchStr. Null is sent as an empty string.
     */
    private String condition = null;
    /**
     * totalCount is the server's "count" and numLoaded is the row count after merging. Comparing
     * the two decides whether load-more stays enabled. curLoadPage is 1-based.
     */
    private int totalCount = 0;
    private int curLoadPage = 1;
    private int numLoaded = 0;
    private EditText etSearchDoctor;
    private ImageView ivSearchDoctorDone;
    private FrameLayout flNoData;
    private LinearLayout llSerachDoctor;
    private TextView tvCancelSearch;
    private LinearLayout llBtnBar;
    private CNavigationBar cnb_titlebar;
    /**
     * Set once the details screen returns RESULT_OK. It makes onReturn finish with RESULT_OK
     * instead of the default back behavior.
     */
    private boolean hasAddDoctor = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_doctor);

        cVerifyInfo = new CVerifyInfo();
        findViews();
        addListener();
        // The list must exist before the adapter is built, because the adapter keeps this exact
        // instance.
        docList = new ArrayList<HashMap<String, Object>>();
        adapter = new MyAdapter(docList);
        lvDoctor.setPullLoadEnable(true);
        lvDoctor.setPullRefreshEnable(true);
        lvDoctor.setAutoLoadOnBottom(true);
        lvDoctor.setAdapter(adapter);
        lvDoctor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Opening a row requires a stored login token. Without one the login screen opens
                // and the row is not opened.
                if (!hasLogIn()) {
                    jumpToLogInPage();
                } else {
                    // The row is the server map itself, and its doctorId value is expected to be a
                    // String.
                    HashMap<String, Object> rawData = (HashMap<String, Object>) adapterView.getItemAtPosition(index);
                    getDoctorDetails((String) rawData.get("doctorId"));
                }
            }
        });
        lvDoctor.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh always restarts from page 1 and replaces the whole list.
                curLoadPage = 1;
                loadData(curLoadPage, true);
            }

            @Override
            public void onLoadMore() {
                // The page counter moves forward before the request. If that page fails, loadData
                // moves it back, so the next load-more asks for the same page again.
                ++curLoadPage;
                loadData(curLoadPage, false);
            }
        });
        // The first load and the reloads after a filter pick or a details result use the
        // three-argument form with true. Pull actions and search go through the two-argument form
        // with false. The flag is passed as the first argument to raiseRequest.
        loadData(curLoadPage, true, true);
    }

    /**
     * Logged in means the preference stored under "shstoken" is non-empty. A missing key falls
     * back to the "" default and counts as logged out.
     */
    private boolean hasLogIn() {
        if (String.valueOf(sharedHelper.get("shstoken", "")).equals("")) {
            return false;
        } else {
            return true;
        }
    }

    private void jumpToLogInPage() {
        Intent intent = new Intent(AddDoctorActivity.this, LogInActivity.class);
        startActivity(intent);
    }

    /**
     * Request code 3 is the one onActivityResult matches to reload the list when the details
     * screen returns.
     */
    private void getDoctorDetails(String doctorId) {
        Intent intent = new Intent(AddDoctorActivity.this, DoctorDetailsActivity.class);
        intent.putExtra("docId", doctorId);
        startActivityForResult(intent, 3);
    }


    private void findViews() {
        llSerachDoctor = (LinearLayout) findViewById(R.id.llSerachDoctor);
        etSearchDoctor = (EditText) findViewById(R.id.etSearchDoctor);
        tvCancelSearch = (TextView) findViewById(R.id.tvCancelSearch);
        llBtnBar = (LinearLayout) findViewById(R.id.llBtnBar);

        llSelectCity = (LinearLayout) findViewById(R.id.llSelectCity);
        llSelectDepartment = (LinearLayout) findViewById(R.id.llSelectDepartment);
        lvDoctor = (XListView) findViewById(R.id.lvDoctor);
        tvCity = (TextView) findViewById(R.id.tvCity);
        tvDepartment = (TextView) findViewById(R.id.tvDepartment);
        ivSearchDoctorDone = (ImageView) findViewById(R.id.ivSearchDoctorDone);
        flNoData = (FrameLayout) findViewById(R.id.flNoData);
        cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);

    }

    /**
     * One shared listener handles the city picker, the department picker, the search button and
     * cancel. The title-bar item and the Enter key get their own handlers.
     */
    private void addListener() {
        llSelectCity.setOnClickListener(listener);
        llSelectDepartment.setOnClickListener(listener);
        ivSearchDoctorDone.setOnClickListener(listener);
        tvCancelSearch.setOnClickListener(listener);
        etSearchDoctor.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Perform action on key press
                    condition = etSearchDoctor.getText().toString();
                    // Enter in the search box works like the search icon: it takes the typed text,
                    // restarts at page 1 and replaces the list. Returning true consumes the
                    // key-down; other keys return false and pass through normally.
                    curLoadPage = 1;
                    loadData(curLoadPage, true);
                    return true;
                }
                return false;
            }
        });
        // This title-bar item swaps the filter button bar for the search bar. returnToCityPannel
        // swaps them back.
        cnb_titlebar.setOnItemclickListner(3, 2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llBtnBar.setVisibility(View.GONE);
                llSerachDoctor.setVisibility(View.VISIBLE);
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                // Only a successful return from the details screen reloads the list. Any other
                // result leaves the list as it was.
                if (resultCode == RESULT_OK) {
                    hasAddDoctor = true;
                    curLoadPage = 1;
                    loadData(curLoadPage, true, true);
                }
                break;
        }
    }

    /**
     * Shorthand used by pull refresh, load more and search. It passes false for the first-time
     * flag.
     */
    private void loadData(int pageNum, boolean refresh) {
        loadData(pageNum, refresh, false);
    }

    private void loadData(final int pageNum, final boolean refresh, boolean theFirstTime) {
        requestFactory.raiseRequest(theFirstTime, new BaseHttpTask() {

            @Override
            public String getUrl() {
                // Page size 20 appears in the URL, in the pageSize parameter and in the key hash.
                // All three must change together to stay consistent.
                return String.format("http://api.health-service.example/healthtree-patient/doctor/search/list/V2/%s/%s.json", String.valueOf(pageNum), String.valueOf(20));
            }

            @Override
            public void onResponse(Object shs) {
                if (shs instanceof ShsResult) {
                    ShsResult result = (ShsResult) shs;
                    // Tracks whether a page was merged. If none was, the spinners still stop, and
                    // a failed load-more rolls back the page counter.
                    boolean loaded = false;
                    if (result.isRet()) {
                        HashMap<String, Object> map = (HashMap<String, Object>) result.getData();
                        // The server must send count as a numeric string, because Integer.parseInt
                        // throws NumberFormatException on null or non-numeric text.
                        totalCount = Integer.parseInt((String) map.get("count"));
                        Object obj = map.get("list");
                        if (obj instanceof ArrayList<?>) {
                            ArrayList<Map<String, Object>> listTemp = (ArrayList<Map<String, Object>>) obj;
                            // A refresh empties the list first so the new page replaces it. A
                            // load-more appends to what is already there.
                            if (refresh) {
                                numLoaded = 0;
                                docList.clear();
                            }
                            docList.addAll((ArrayList) listTemp);
                            // MethodUtils.removeRepeat runs on the merged list before counting, so
                            // numLoaded reflects the list after it.
                            MethodUtils.removeRepeat(docList, null);
                            numLoaded = docList.size();
                            adapter.notifyDataSetChanged();
                            onLoadCompleted();
                            loaded = true;
                            // Example: with count 45, pages 1 and 2 give 40 rows, and 40 < 45
                            // keeps load-more on. Page 3 brings the total to 45, and load-more
                            // turns off.
                            if (numLoaded < totalCount) {
                                lvDoctor.setHasMore(true);
                            } else {
                                lvDoctor.setHasMore(false);
                            }
                        }
                    }
                    if (!loaded) {
                        onLoadCompleted();
                        // Only a failed load-more is rolled back, and only if curLoadPage still
                        // equals the page this request asked for. Example: load-more raises the
                        // counter to 3, page 3 fails, the counter returns to 2, and the next
                        // load-more asks for 3 again.
                        if (!refresh && curLoadPage == pageNum) {
                            --curLoadPage;
                        }
                    }
                    // The empty-state view follows the row count after every response, failures
                    // included. A failed first load therefore shows it.
                    if (numLoaded == 0) {
                        flNoData.setVisibility(View.VISIBLE);
                    } else {
                        flNoData.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public int getHttpId() {
                return 19;
            }

            @Override
            public Map<String, ? extends Object> getParam() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("pageNum", String.valueOf(pageNum));
                params.put("pageSize", String.valueOf(20));
                // Parameters are built when the request runs, so they carry the filters current at
                // that moment, not those from when loadData was called.
                params.put("cityId", currentCity == null ? "-1" : String.valueOf(currentCity.getId()));
                params.put("departId", currentDepartment == null ? "-1" : String.valueOf(currentDepartment.getId()));
                params.put("departmentId", TextUtils.isEmpty(outDepartmentId) ? "-1" : outDepartmentId);
                params.put("searchStr", condition == null ? "" : condition);
                // leftPos1 is the province index from the last city pick, applied to
                // requestListPro.
                params.put("provinceId", requestListPro != null ? requestListPro.get(leftPos1).getId() : "-1");
                // Request signature: MD5 of salt + page number + page size
                params.put("key", DeviceUniqueUtil.strToMD5("API_SALT_PLACEHOLDER" + String.valueOf(pageNum) + String.valueOf(20)).toLowerCase());
                // The key is the lowercase MD5 hex of the fixed salt followed by the page number
                // and 20. For example, page 2 hashes the salt followed by "220".
                return params;
            }
        });
    }

    /**
     * Both spinners are stopped, because the same response handler ends either a refresh or a
     * load-more.
     */
    private void onLoadCompleted() {
        lvDoctor.stopRefresh();
        lvDoctor.stopLoadMore();
    }


    /**
     * A single listener serves four views and branches on the clicked view's id.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.llSelectCity:
                    // The city popup opens only after the province list and the first province's
                    // cities have both loaded, through ProvinceTask and then CityTask.
                    requestFactory.raiseRequest(mActivity, new ProvinceTask());
                    break;
                case R.id.llSelectDepartment:
                    requestFactory.raiseRequest(mActivity, new OuterDepartmentTask());
                    break;
                case R.id.ivSearchDoctorDone:
                    // The search button starts a fresh search from page 1 with the box's current
                    // text.
                    condition = String.valueOf(etSearchDoctor.getText().toString());
                    curLoadPage = 1;
                    loadData(curLoadPage, true);
                    break;
                case R.id.tvCancelSearch:
                    returnToCityPannel();
                    break;
            }
        }
    };

    /**
     * Clears the search text and the stored condition so later page requests send an empty
     * searchStr, then shows the filter buttons again. It does not reload the list by itself.
     */
    private void returnToCityPannel() {
        etSearchDoctor.setText("");
        condition = etSearchDoctor.getText().toString();
        llSerachDoctor.setVisibility(View.GONE);
        llBtnBar.setVisibility(View.VISIBLE);
    }

    /**
     * Back first closes an open search bar. Otherwise, if a doctor was added, it returns RESULT_OK
     * and finishes; if neither applies, it falls back to the base behavior.
     */
    @Override
    public void onReturn() {
        if (llSerachDoctor.getVisibility() == View.VISIBLE) {
            returnToCityPannel();
        } else if (hasAddDoctor) {
            setResult(RESULT_OK);
            finish();
        } else {
            super.onReturn();
        }
    }

    /**
     * Index of the province chosen in the city popup's left column, read by getParam to send
     * provinceId.
     */
    int leftPos1 = 0;
    int rightPos1 = 0;

    /**
     * Fetches the province list with a key hashed from the salt alone. On success it stores typed
     * provinces and chains a CityTask for the first province that opens the city popup.
     */
    public class ProvinceTask extends BaseHttpTask {

        @Override
        public String getUrl() {
            return "http://api.health-service.example/healthtree-patient/address/province.json";
        }

        @Override
        public Map<String, ? extends Object> getParam() {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("extra", "-1");
            params.put("key", DeviceUniqueUtil.strToMD5("API_SALT_PLACEHOLDER").toLowerCase());
            return params;
        }

        @Override
        public void onResponse(Object shs) {
            if (shs instanceof ShsResult) {
                ShsResult result = (ShsResult) shs;
                if (result.isRet()) {
                    ArrayList<Map<String, Object>> provinceData = (ArrayList<Map<String, Object>>) result.getData();
                    requestListPro = new ArrayList<CProvince>();
                    // The raw list of maps is serialized to JSON text and parsed back into
                    // CProvince objects. This replaces the empty list created just before.
                    String jsonString = JSON.toJSONString(provinceData);
                    requestListPro = (ArrayList<CProvince>) JSON.parseArray(jsonString, CProvince.class);
                    ArrayList<String> provinceList = new ArrayList<String>();
                    for (CProvince cProvince : requestListPro) {
                        provinceList.add(cProvince.getName());
                    }
                    // The names and requestListPro share one order, so a left-column index selects
                    // the same province in both. get(0) needs at least one province in the
                    // response.
                    requestFactory.raiseRequest(mActivity, new CityTask(provinceList, requestListPro.get(0).getId()));
                }
            }
        }
    }

    /**
     * Fetches the top-level departments, converts them to CIdName through the same JSON round
     * trip, and chains an InnerDepartmentTask for the first one that opens the department popup.
     */
    public class OuterDepartmentTask extends BaseHttpTask {

        @Override
        public String getUrl() {
            return "http://api.health-service.example/healthtree-patient/department/rootdepartments/v2.json";
        }

        @Override
        public Map<String, ? extends Object> getParam() {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("extra", "-1");
            params.put("key", DeviceUniqueUtil.strToMD5("API_SALT_PLACEHOLDER").toLowerCase());
            return params;
        }

        @Override
        public void onResponse(Object shs) {
            if (shs instanceof ShsResult) {
                ShsResult result = (ShsResult) shs;
                if (result.isRet()) {
                    ArrayList<Map<String, Object>> provinceData = (ArrayList<Map<String, Object>>) result.getData();
                    outListBig = new ArrayList<CIdName>();
                    String jsonString = JSON.toJSONString(provinceData);
                    outListBig = (ArrayList<CIdName>) JSON.parseArray(jsonString, CIdName.class);
                    ArrayList<String> outerList = new ArrayList<String>();
                    for (CIdName cidName : outListBig) {
                        outerList.add(cidName.getName());
                    }
                    // The typed list becomes the popup's left column. get(0) needs at least one
                    // department in the response.
                    requestFactory.raiseRequest(mActivity, new InnerDepartmentTask(outListBig, outListBig.get(0).getId()));
                }
            }
        }
    }

    /**
     * Right-column data of the department popup. It is cleared and refilled in place so that
     * innerAdapter, which holds this instance, sees the new entries.
     */
    private ArrayList<CIdName> innerDepartmenList = new ArrayList<CIdName>();

    /**
     * With the list constructor, show is true and a response opens the department popup. With the
     * id-only constructor, show is false and a response only refreshes the right column already on
     * screen.
     */
    public class InnerDepartmentTask extends BaseHttpTask {
        String pid;
        private boolean show;
        private ArrayList<CIdName> outListBigInSmall;

        public InnerDepartmentTask(String pid) {
            this.pid = pid;
            show = false;
        }

        public InnerDepartmentTask(ArrayList<CIdName> outList, String pid) {
            this.pid = pid;
            this.outListBigInSmall = outList;
            show = true;
        }

        @Override
        public String getUrl() {
            // The id is joined onto "v2/" in the path. For example, pid "12" requests
            // .../department/departments/v2/12.json. The key hashes the salt followed by pid.
            return String.format("http://api.health-service.example/healthtree-patient/department/departments/%s.json", "v2/" + pid);
        }

        @Override
        public Map<String, ? extends Object> getParam() {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("extra", "-1");
            params.put("key", DeviceUniqueUtil.strToMD5("API_SALT_PLACEHOLDER" + pid).toLowerCase());
            return params;
        }

        @Override
        public void onResponse(Object shs) {
            if (shs instanceof ShsResult) {
                ShsResult result = (ShsResult) shs;
                if (result.isRet()) {
                    ArrayList<Map<String, Object>> innerDepartmentData = (ArrayList<Map<String, Object>>) result.getData();
                    String jsonString = JSON.toJSONString(innerDepartmentData);
                    // The list is emptied in place rather than replaced, because the right-column
                    // adapter reads this same instance.
                    innerDepartmenList.clear();
                    ArrayList<CIdName> tempList = (ArrayList<CIdName>) JSON.parseArray(jsonString, CIdName.class);
                    for (CIdName cIdName : tempList) {
                        innerDepartmenList.add(cIdName);
                    }
                    if (show) {
                        showDepartmentPopwindow(outListBigInSmall);
                    } else {
                        innerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Fetches the cities of one province by id. With the list constructor it opens the city popup;
     * with the id-only constructor it refreshes the right column already shown.
     */
    public class CityTask extends BaseHttpTask {
        private String province;
        private boolean show;
        private ArrayList<String> provinceList;

        public CityTask(ArrayList<String> provinceList, String province) {
            this.province = province;
            this.provinceList = provinceList;
            show = true;
        }

        public CityTask(String province) {
            this.province = province;
            show = false;
        }

        @Override
        public String getUrl() {
            // The province id goes into the path, into the pid parameter and after the salt in the
            // key hash.
            return "http://api.health-service.example/healthtree-patient/address/city/" + province + ".json";
        }

        @Override
        public Map<String, ? extends Object> getParam() {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("pid", province);
            params.put("extra", "-1");
            params.put("key", DeviceUniqueUtil.strToMD5("API_SALT_PLACEHOLDER" + province).toLowerCase());
            return params;
        }

        @Override
        public void onResponse(Object shs) {
            if (shs instanceof ShsResult) {
                ShsResult result = (ShsResult) shs;
                if (result.isRet()) {
                    Object obj = result.getData();
                    if (obj instanceof List) {
                        requestListCity = new ArrayList<CCity>();
                        List<Object> list = (List<Object>) obj;
                        String jsonString = JSON.toJSONString(list);
                        requestListCity = (ArrayList<CCity>) JSON.parseArray(jsonString, CCity.class);
                        // citylList is refilled in place for the right-column adapter. Its order
                        // matches requestListCity, which right-column clicks index into.
                        citylList.clear();
                        for (CCity cHospital : requestListCity) {
                            citylList.add(cHospital.getName());
                        }
                        if (show) {
                            showHospitalPopwindow(provinceList);
                        } else {
                            cityAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private PopupListAdapter provinceAdapter;
    private PopupListAdapter cityAdapter;
    private IdNamePopupAdapter outerAdapter;
    private IdNamePopupAdapter innerAdapter;


    /**
     * Builds a two-column popup with top-level departments on the left and the shared child list
     * on the right. Left clicks refetch the children, and right clicks apply the filter.
     */
    public void showDepartmentPopwindow(final ArrayList<CIdName> outerDepatmentList) {
        outerAdapter = new IdNamePopupAdapter(outerDepatmentList, mActivity);
        innerAdapter = new IdNamePopupAdapter(innerDepartmenList, mActivity);
        ViewUtils.showBottomPopupWindowTwoList(mActivity, outerAdapter, innerAdapter, new ViewUtils.OnLeftItemClickLis() {
            @Override
            public void onLeftItemClicked(int position, ListView right) {
                outerAdapter.getItem(position);
                // A left click fetches the children of that department with show false, so only
                // the right column is refreshed.
                requestFactory.raiseRequest(mActivity, new InnerDepartmentTask(outerDepatmentList.get(position).getId()));
            }
        }, new ViewUtils.OnRightItemClickLis() {

            @Override
            public void onRightItemClicked(int leftPostion, int rightPostion) {
                curLoadPage = 1;
                // rightPostion indexes innerDepartmenList, which holds the children last fetched
                // for the left column.
                currentDepartment = innerDepartmenList.get(rightPostion);
                String departmentName = currentDepartment.getName();
                // The parent id is stored next to the child, and both are sent: the child as
                // departId and the parent as departmentId.
                outDepartmentId = outerDepatmentList.get(leftPostion).getId();
                // If the chosen child's name equals this literal, the label shows the parent
                // department's name instead.
                if ("全部".equals(departmentName)) {
                    tvDepartment.setText(outerDepatmentList.get(leftPostion).getName());
                } else {
                    tvDepartment.setText(departmentName);
                }
                // The filter change restarts from page 1 with the first-time flag set.
                loadData(curLoadPage, true, true);
                innerAdapter = null;
            }
        }, "科室");
    }

    /**
     * Builds a two-column popup with province names on the left and the shared city names on the
     * right. Left clicks refetch the cities, and right clicks apply the filter.
     */
    public void showHospitalPopwindow(final ArrayList<String> provinceList) {
        provinceAdapter = new PopupListAdapter(provinceList, mActivity);
        cityAdapter = new PopupListAdapter(citylList, mActivity);
        ViewUtils.showBottomPopupWindowTwoList(mActivity, provinceAdapter, cityAdapter, new ViewUtils.OnLeftItemClickLis() {
            @Override
            public void onLeftItemClicked(int position, ListView right) {
                provinceAdapter.getItem(position);
                // A left click fetches the cities of the province at the same index in
                // requestListPro, with show false, so only the right column updates.
                requestFactory.raiseRequest(mActivity, new CityTask(requestListPro.get(position).getId()));
            }
        }, new ViewUtils.OnRightItemClickLis() {

            @Override
            public void onRightItemClicked(int leftPostion, int rightPostion) {
                // The province index is kept for getParam, and the city itself is taken from
                // requestListCity at the right index.
                leftPos1 = leftPostion;
                curLoadPage = 1;
                currentCity = requestListCity.get(rightPostion);
                String provinceName = currentCity.getName();
                // If the chosen city's name equals this literal, the label shows the province name
                // from the left column instead.
                if ("全部".equals(provinceName)) {
                    tvCity.setText(provinceList.get(leftPostion));
                } else {
                    tvCity.setText(provinceName);
                }
                loadData(curLoadPage, true, true);
                cityAdapter = null;
            }

        }, "省-市");
    }

    /**
     * Adapter for string rows in a popup column. The item id is the position, and each getView
     * inflates a fresh popup_list_item without reusing convertView.
     */
    public class PopupListAdapter extends BaseAdapter {
        private ArrayList<String> list;
        private Context context;

        public PopupListAdapter(ArrayList<String> list, Context context) {
            this.list = list;
            this.context = context;
        }

        public int getCount() {
            return list.size();
        }

        @Override
        public String getItem(int postion) {
            return list.get(postion);
        }

        @Override
        public long getItemId(int postion) {
            return postion;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(context, R.layout.popup_list_item, null);
            TextView tv = (TextView) view.findViewById(R.id.tv_item);
            tv.setText(list.get(position));
            return tv;
        }
    }

    /**
     * Same as PopupListAdapter but over CIdName entries, showing each entry's name. getItem
     * returns the whole entry.
     */
    public class IdNamePopupAdapter extends BaseAdapter {
        private ArrayList<CIdName> list;
        private Context context;

        public IdNamePopupAdapter(ArrayList<CIdName> list, Context context) {
            this.list = list;
            this.context = context;
        }

        public int getCount() {
            return list.size();
        }

        @Override
        public CIdName getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(context, R.layout.popup_list_item, null);
            TextView tv = (TextView) view.findViewById(R.id.tv_item);
            tv.setText(list.get(position).getName());
            return tv;
        }
    }


    /**
     * City names for the right column of the city popup. It is shared with cityAdapter and
     * refilled in place by CityTask.
     */
    private ArrayList<String> citylList = new ArrayList<String>();

    /**
     * Binds doctor rows from docList with the view-holder pattern.
     */
    class MyAdapter extends MyBaseAdapter {

        public MyAdapter(List<HashMap<String, Object>> listData) {
            super(listData);
        }

        @Override
        public View getView(int index, View contentView, ViewGroup parent) {
            Holder holder = null;
            // Views are looked up once per newly inflated row and kept in its tag, so recycled
            // rows skip findViewById.
            if (contentView == null) {
                holder = new Holder();
                contentView = LayoutInflater.from(AddDoctorActivity.this).inflate(R.layout.doctor_list_item, null);
                holder.ivDocPhoto = (ImageView) contentView.findViewById(R.id.ivDocPhoto);
                holder.tvDocName = (TextView) contentView.findViewById(R.id.tvDocName);
                holder.tvDocLevel = (TextView) contentView.findViewById(R.id.tvDocLevel);
                holder.tvDocHospital = (TextView) contentView.findViewById(R.id.tvDocLocation);
                holder.tvDocDepartment = (TextView) contentView.findViewById(R.id.tvDocDepartment);
                contentView.setTag(holder);
            } else {
                holder = (Holder) contentView.getTag();
            }
            HashMap<String, Object> rawData = (HashMap<String, Object>) getItem(index);
            String name = (String) rawData.get("doctorName");
            // Names longer than 10 characters are cut. For example, a 12-character name shows its
            // first 10 characters followed by "...".
            if (name.length() > 10) {
                name = name.substring(0, 10) + "...";
            }
            holder.tvDocName.setText(name);
            holder.tvDocLevel.setText((String) rawData.get("doctorProfessionalTitle"));
            if (((String) rawData.get("doctorGender")).equals("0")) {
                ImageUtils.loadImage(holder.ivDocPhoto, (String) rawData.get("doctorPortrait"), R.drawable.doctor);
            } else if (((String) rawData.get("doctorGender")).equals("1")) {
                ImageUtils.loadImage(holder.ivDocPhoto, (String) rawData.get("doctorPortrait"), R.drawable.doctor);
            } else {
                ImageUtils.loadImage(holder.ivDocPhoto, (String) rawData.get("doctorPortrait"), R.drawable.doctor);
            }
            // The hospital text goes into the view with id tvDocLocation.
            holder.tvDocHospital.setText((String) rawData.get("doctorHospital"));
            holder.tvDocDepartment.setText((String) rawData.get("doctorDepartmentDetail"));

            return contentView;
        }

        /**
         * Holds the row's looked-up views so getView can rebind a recycled row directly.
         */
        class Holder {
            ImageView ivDocPhoto;
            TextView tvDocName;
            TextView tvDocLevel;
            TextView tvDocSex;
            TextView tvDocAge;
            TextView tvDocHospital;
            TextView tvDocDepartment;

        }
    }
}
