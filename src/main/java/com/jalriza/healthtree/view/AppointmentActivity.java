/*
 * Shows a doctor list filtered by four drop-down selectors (area, hospital, department and
 * service), each a popup anchored under a divider view. Every selection writes into the shared
 * mParams map and hands it to the doctor list fragment through refreshDocs; area and hospital
 * choices also remove dependent keys and flag the next popup for reload. A popup whose list is
 * empty or flagged is filled by an HTTP task, whose response handler loads the list and then opens
 * the popup; hospital results arrive in pages. The radio buttons mark which popup is open and are
 * cleared whenever a popup is dismissed.
 */
package com.jalriza.healthtree.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.RecoverAdapter;
import com.jalriza.healthtree.controller.MyVolley;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.CCity;
import com.jalriza.healthtree.domain.CProvince;
import com.jalriza.healthtree.domain.Department;
import com.jalriza.healthtree.domain.Department2;
import com.jalriza.healthtree.domain.Doctor;
import com.jalriza.healthtree.domain.Hospital;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.jalriza.healthtree.view.fragment.DoctorListFragment;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.DoubleListViewPopup;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppointmentActivity extends BaseActivity {
    /**
     * Intent extra keys read by getData and initViews: the serialized department list, the checked
     * index in it, the checked index in that department's subclasses, and the title text.
     */
    public static final String KEY_ALL_DEPARTMENT = "key_all_department";
    public static final String KEY_DEPT_V1_CHECKED = "key_v1_checked_pos";
    public static final String KEY_DEPT_V2_CHECKED = "key_v2_checked_pos";
    public static final String KEY_TITLE = "key_for_title";
    /**
     * Request tags group each kind of HTTP request, so cancelling the request dialog can cancel
     * every pending request of that kind through MyVolley.cancelAll.
     */
    private static final Object TAG_4_AREA = "request_area_tag";
    private static final Object TAG_4_HOSPITAL = "request_hospital_tag";
    private static final Object TAG_4_DEPARTMENT = "request_department_tag";
    private CNavigationBar mTitleBar;
    private DoubleListViewPopup<CProvince, CCity> mPopupArea;
    private DoubleListViewPopup<Hospital, Object> mPopupHospital;
    private DoubleListViewPopup<Department, Department2> mPopupDepartment;
    private DoubleListViewPopup<String, Object> mPopupService;
    // params
    private Department deptV1;
    private Department2 deptV2;
    private List<Department> mAllDepartment;
    private int mDeptV1Checked = -1;
    private int mDeptV2Checked = -1;
    /**
     * Starts true so the first tap on the hospital button always fetches page 1; it is set true
     * again after an area change and set false once the popup is shown.
     */
    private boolean mHospitalNeedReload = true;
    /**
     * Set false in initDepartmentPopup when the intent supplies departments, and set true again
     * after a hospital change so the next tap refetches departments for the new filters.
     */
    private boolean mDepartmentNeedReload = true;
    /**
     * Filter map shared by the popups, the request tasks and the fragment; keys used here are
     * provinceId, cityId, hospitalSn, departmentId, departmentDetailId and openSerType, and a key
     * is only put when its id is non-empty.
     */
    private Map<String, String> mParams = new HashMap<String, String>();
    private DoctorListFragment docFrag;
    // 四个按钮
    private View mBtnArea;
    private View mBtnHospital;
    private View mBtnDepartment;
    private View mBtnService;
    // 单选控制
    private int mCheckedId = -1;
    private RadioButton mRBtnArea;
    private RadioButton mRBtnHospital;
    private RadioButton mRBtnDepartment;
    private RadioButton mRBtnService;
    /**
     * Radio button ids in button order, indexed 0 to 3 by the show methods for area, hospital,
     * department and service.
     */
    private int[] radioBtns = new int[]{
            R.id.rdbtn_area, R.id.rdbtn_hospital, R.id.rdbtn_department, R.id.rdbtn_service};
    private View mDividerView;


    /**
     * getData must run before initDepartmentPopup, which fills the department lists from
     * mAllDepartment and deptV1, and before initViews, which labels the department button and
     * seeds the fragment from deptV2 and mParams.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment);
        getData();
        initAreaPopup();
        initHospitalPopup();
        initDepartmentPopup();
        initServicePopup();
        initViews();
    }

    private void initViews() {
        mTitleBar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
        // Any exception while setting the title is swallowed, so a missing title extra leaves the
        // title bar as it is.
        try {
            mTitleBar.setCenterText(getIntent().getStringExtra(KEY_TITLE));
        } catch (Exception e) {
        }
        // A tap on this title bar item opens DoctorAndSickSearch.
        mTitleBar.setOnItemclickListner(3, 2, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(AppointmentActivity.this, DoctorAndSickSearch.class);
                startActivity(it);
            }
        });
        mRBtnArea = (RadioButton) findViewById(R.id.rdbtn_area);
        mRBtnHospital = (RadioButton) findViewById(R.id.rdbtn_hospital);
        mRBtnDepartment = (RadioButton) findViewById(R.id.rdbtn_department);
        mRBtnService = (RadioButton) findViewById(R.id.rdbtn_service);
        // When the intent preselected a second-level department, its name replaces the department
        // button's default label.
        if (null != deptV2) {
            mRBtnDepartment.setText(deptV2.getName());
        }
        mBtnArea = findViewById(R.id.btn_area);
        mBtnArea.setOnClickListener(onClickLis);
        mBtnHospital = findViewById(R.id.btn_hospital);
        mBtnHospital.setOnClickListener(onClickLis);
        mBtnDepartment = findViewById(R.id.btn_department);
        mBtnDepartment.setOnClickListener(onClickLis);
        mBtnService = findViewById(R.id.btn_service);
        mBtnService.setOnClickListener(onClickLis);
        mDividerView = findViewById(R.id.divider);
        docFrag = new DoctorListFragment();
        // Each row's adapter item is cast to Doctor, and its id opens the detail screen.
        docFrag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Doctor doc = (Doctor) parent.getAdapter().getItem(position);
                gotoDocDetail(doc.getId());
            }
        });
        // Arguments are set only when a second-level department was preselected; the params are
        // copied into a new HashMap, so later changes to mParams do not alter the stored
        // arguments.
        if (null != deptV2) {
            Bundle args = new Bundle();
            Map<String, String> params = new HashMap<String, String>();
            params.putAll(mParams);
            args.putSerializable("key_params", (Serializable) params);
            docFrag.setArguments(args);
        }
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.container, docFrag);
        trans.commit();
    }

    @SuppressWarnings("unchecked")
    private void getData() {
        Intent it = getIntent();
        if (null != it) {
            // Both indices default to -1 when missing. With -1, mAllDepartment.get(-1) throws, the
            // catch swallows it, and deptV1, deptV2 and mParams stay unset. With a valid V1 index
            // but V2 at -1, deptV1 is assigned before the second get throws, so deptV1 is set but
            // no params are put.
            mAllDepartment = (List<Department>) it.getSerializableExtra(KEY_ALL_DEPARTMENT);
            mDeptV1Checked = it.getIntExtra(KEY_DEPT_V1_CHECKED, -1);
            mDeptV2Checked = it.getIntExtra(KEY_DEPT_V2_CHECKED, -1);
            // The catch also covers a missing department list, which makes mAllDepartment null and
            // the get call throw.
            try {
                deptV1 = mAllDepartment.get(mDeptV1Checked);
                deptV2 = (Department2) deptV1.getSubclasses().get(mDeptV2Checked);
                if (null != deptV1 && !TextUtils.isEmpty(deptV1.getId())) {
                    mParams.put("departmentId", deptV1.getId());
                }
                if (null != deptV2 && !TextUtils.isEmpty(deptV2.getId())) {
                    mParams.put("departmentDetailId", deptV2.getId());
                }
            } catch (Exception e) {
            }
        }
    }

    private void gotoDocDetail(String docId) {
        Intent it = new Intent(AppointmentActivity.this, DoctorDetailsActivity.class);
        // String.valueOf turns a null id into the text "null" rather than a null extra.
        it.putExtra("docId", String.valueOf(docId));
        startActivity(it);
    }

    /**
     * The left list holds provinces; clicking one replaces the right list with that province's
     * cities.
     */
    private void initAreaPopup() {
        mPopupArea = new DoubleListViewPopup<CProvince, CCity>(this);
        mPopupArea.setOnLeftItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CProvince province = (CProvince) parent.getAdapter().getItem(position);
                List<CCity> cities = province.getCities();
                mPopupArea.updateRight(cities);
            }
        });
        // Picking a city stores province and city ids, drops hospitalSn because the hospital list
        // depends on area, refreshes the doctors and flags the hospital popup for reload.
        mPopupArea.setOnRightItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CProvince province = (CProvince) mPopupArea.getCheckedItemFromLeft();
                CCity city = (CCity) mPopupArea.getCheckedItemFromRight();
                if (null != province && !TextUtils.isEmpty(province.getId())) {
                    mParams.put("provinceId", province.getId());
                }
                if (null != city && !TextUtils.isEmpty(city.getId())) {
                    mParams.put("cityId", city.getId());
                }
                // 地区发生变化，则重置医院参数
                mParams.remove("hospitalSn");
                refreshDocs();
                mHospitalNeedReload = true;
                String area = city.getName();
                // A city whose id is "-1" labels the area button with the province name instead of
                // the city name.
                if ("-1".equals(city.getId())) {
                    area = province.getName();
                }
                mRBtnArea.setText(area);
                mRBtnHospital.setText(R.string.choose_hospital);
            }
        });
        mPopupArea.setOnDismissListener(dismissLis);
    }

    private void initHospitalPopup() {
        // The left list uses HospitalAdapter and loading more is enabled for it, so scrolling to
        // the end calls onLeftLoadCompleted's counterpart onLoadMore below.
        mPopupHospital = new DoubleListViewPopup<Hospital, Object>(this, true);
        HospitalAdapter ha = new HospitalAdapter(this);
        mPopupHospital.setLeftAdapter(ha);
        mPopupHospital.configListViewLoadEnable(true, false);
        // Choosing a hospital stores hospitalSn and removes both department keys, since
        // departments are fetched per hospital; the department popup is flagged so its next tap
        // refetches.
        mPopupHospital.setOnLeftItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Hospital hospital = (Hospital) mPopupHospital.getCheckedItemFromLeft();
                if (null != hospital && !TextUtils.isEmpty(hospital.getId())) {
                    mParams.put("hospitalSn", hospital.getId());
                }
                // hospital更改则部门条件需要重置
                mParams.remove("departmentId");
                mParams.remove("departmentDetailId");
                refreshDocs();
                mDepartmentNeedReload = true;
                mRBtnHospital.setText(hospital.getName());
                mRBtnDepartment.setText(R.string.choose_department);
            }
        });
        mPopupHospital.setLeftXListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // nothing need
            }

            // Increments the activity's page counter before requesting, so page 1 is followed by
            // 2, 3 and so on until the counter is reset to 1 by a fresh button tap.
            @Override
            public void onLoadMore() {
                sendHospitalRequest(++curPageNum4Hospital);
            }
        });
        mPopupHospital.setOnDismissListener(dismissLis);
    }

    private void initDepartmentPopup() {
        mPopupDepartment = new DoubleListViewPopup<Department, Department2>(this);
        // When departments came with the intent, both lists are prefilled and marked with the
        // checked indices, and no fetch is needed on the first tap.
        if (null != mAllDepartment && !mAllDepartment.isEmpty()) {
            mDepartmentNeedReload = false;
            mPopupDepartment.updateLeft(mAllDepartment);
            if (null != deptV1) {
                List<Department2> dv2List = deptV1.getSubclasses();
                if (null != dv2List && !dv2List.isEmpty()) {
                    mPopupDepartment.updateRight(dv2List);
                }
            }
            // Column 0 is the left list and column 1 the right; the indices may be -1 when none
            // was passed.
            mPopupDepartment.setCheckedItem(0, mDeptV1Checked);
            mPopupDepartment.setCheckedItem(1, mDeptV2Checked);
        }
        mPopupDepartment.setOnLeftItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Department v1 = (Department) parent.getAdapter().getItem(position);
                List<Department2> v2Departments = v1.getSubclasses();
                mPopupDepartment.updateRight(v2Departments);
            }
        });
        // Picking a second-level department stores both department ids and refreshes; a subclass
        // with id "-1" labels the button with the first-level department's name instead.
        mPopupDepartment.setOnRightItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Department v1 = (Department) mPopupDepartment.getCheckedItemFromLeft();
                Department2 v2 = (Department2) mPopupDepartment.getCheckedItemFromRight();
                if (null != v1 && !TextUtils.isEmpty(v1.getId())) {
                    mParams.put("departmentId", v1.getId());
                }
                if (null != v2 && !TextUtils.isEmpty(v2.getId())) {
                    mParams.put("departmentDetailId", v2.getId());
                }
                refreshDocs();
                String deparment = v2.getName();
                if ("-1".equals(v2.getId())) {
                    deparment = v1.getName();
                }
                mRBtnDepartment.setText(deparment);
            }
        });
        mPopupDepartment.setOnDismissListener(dismissLis);
    }

    private void initServicePopup() {
        // A single-column popup filled from the services string array, with the first entry
        // checked at start.
        mPopupService = new DoubleListViewPopup<String, Object>(this, true);
        ServiceAdapter sadapter = new ServiceAdapter(this);
        mPopupService.setLeftAdapter(sadapter);
        String[] services = getResources().getStringArray(R.array.services);
        mPopupService.updateLeft(Arrays.asList(services));
        mPopupService.setCheckedItem(0, 0);
        mPopupService.setOnLeftItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are subtracted so the index counts from the first service. Example:
                // with one header row, a click at position 2 gives service 1, which puts
                // openSerType "2".
                int service = position - ((ListView) parent).getHeaderViewsCount();
                // Index 0 removes the filter; indices 1, 2 and 3 map to openSerType "2", "1" and
                // "3"; any other index leaves mParams unchanged but still refreshes.
                switch (service) {
                    case 0:
                        // 全部
                        mParams.remove("openSerType");
                        break;
                    case 1:
                        mParams.put("openSerType", "2");
                        break;
                    case 2:
                        mParams.put("openSerType", "1");
                        break;
                    case 3:
                        mParams.put("openSerType", "3");
                        break;
                    default:
                        break;
                }
                refreshDocs();
                String serviceName = (String) parent.getAdapter().getItem(position);
                mRBtnService.setText(serviceName);
            }
        });
        mPopupService.setOnDismissListener(dismissLis);
    }

    /**
     * 更新Fragment中的列表
     */
    private void refreshDocs() {
        // docFrag is created in initViews, so this is reached only after that, through popup
        // selections.
        docFrag.refreshWithParams(mParams);
    }

    /**
     * 显示区域的选择弹出框
     */
    private void showAreaPopup() {
        check(radioBtns[0]);
        mPopupArea.showAsDropDown(mDividerView);
    }

    /**
     * 显示医院的选择弹出框
     */
    private void showHospitalPopup() {
        // Showing the popup clears the reload flag, so the next tap reuses the loaded list unless
        // an area change sets it again.
        mHospitalNeedReload = false;
        check(radioBtns[1]);
        mPopupHospital.showAsDropDown(mDividerView);
    }

    /**
     * 显示科室的选择弹出框
     */
    private void showDepartmentPopup() {
        // Clears the reload flag in the same way for departments, until a hospital change sets it
        // again.
        mDepartmentNeedReload = false;
        check(radioBtns[2]);
        mPopupDepartment.showAsDropDown(mDividerView);
    }

    /**
     * 显示服务的选择弹出框
     */
    private void showServicePopup() {
        check(radioBtns[3]);
        mPopupService.showAsDropDown(mDividerView);
    }

    /**
     * 发送地区列表请求
     */
    private void sendAreaRequest() {
        // Issued only while the area popup's left list is empty, so provinces are fetched once and
        // reused; the response handler opens the popup.
        BaseHttpTask task = new AreaTask();
        requestFactory.raiseRequest(true, task, TAG_4_AREA, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                MyVolley.cancelAll(TAG_4_AREA);
            }
        });
    }

    /** 用来控制更新医院列表时是否需要重置 */
    private int curPageNum4Hospital = 1;

    /**
     * 发送医院列表请求
     */
    private void sendHospitalRequest(int pageNum) {
        BaseHttpTask task = new HospitalTask(pageNum);
        // The boolean passed is true only for page 1, and cancelling only cancels hospital
        // requests while on page 1, so loading later pages does not go through the cancel path.
        requestFactory.raiseRequest(curPageNum4Hospital == 1, task, TAG_4_HOSPITAL, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (curPageNum4Hospital == 1) {
                    MyVolley.cancelAll(TAG_4_HOSPITAL);
                }
            }
        });
    }

    /**
     * 发送V1部门列表请求
     */
    private void sendDepartmentRequest() {
        BaseHttpTask task = new V1DepartmentTask();
        requestFactory.raiseRequest(true, task, TAG_4_DEPARTMENT, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                MyVolley.cancelAll(TAG_4_DEPARTMENT);
            }
        });
    }

    /**
     * 将四个按钮的处理逻辑归为一个OnClickListener
     */
    private View.OnClickListener onClickLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vId = v.getId();
            switch (vId) {
                case R.id.btn_area:
                    if (null != mPopupArea) {
                        if (mPopupArea.isShowing()) {
                            mPopupArea.dismiss();
                        } else if (mPopupArea.isLeftEmpty()) {
                            sendAreaRequest();
                        } else {
                            showAreaPopup();
                        }
                    }
                    break;
                case R.id.btn_hospital:
                    if (null != mPopupHospital) {
                        if (mPopupHospital.isShowing()) {
                            mPopupHospital.dismiss();
                        } else if (mPopupHospital.isLeftEmpty() || mHospitalNeedReload) {
                            // Resets paging, since a reload after an area change must replace the
                            // old list rather than append to it.
                            curPageNum4Hospital = 1;
                            sendHospitalRequest(curPageNum4Hospital);
                        } else {
                            showHospitalPopup();
                        }
                    }

                    break;
                case R.id.btn_department:
                    if (null != mPopupDepartment) {
                        if (mPopupDepartment.isShowing()) {
                            mPopupDepartment.dismiss();
                        } else if (mPopupDepartment.isLeftEmpty() || mDepartmentNeedReload) {
                            sendDepartmentRequest();
                        } else {
                            showDepartmentPopup();
                        }
                    }
                    break;
                case R.id.btn_service:
                    if (null != mPopupService) {
                        if (mPopupService.isShowing()) {
                            mPopupService.dismiss();
                        } else {
                            showServicePopup();
                        }
                    }

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Shared by all four popups, so dismissing any of them unchecks every radio button.
     */
    private PopupWindow.OnDismissListener dismissLis = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            clearCheck();
        }
    };

    private class AreaTask extends BaseHttpTask {
        @Override
        public String getUrl() {
            // Both path segments are formatted as 0; the same fixed pair is used by
            // V1DepartmentTask.
            return String.format("http://api.service.example/healthtree-patient/doctorSearch/findArea/%s/%s.json", 0, 0);
        }

        @Override
        public Map<String, ? extends Object> getParam() {
            HashMap<String, Object> params = new HashMap<String, Object>();
            int extra = -1;
            params.put("extra", String.valueOf(extra));
            // The key is the lowercase MD5 of a fixed string, so it is the same for every area
            // request.
            params.put("key", DeviceUniqueUtil.strToMD5("YOUR_API_KEY_SALT").toLowerCase());
            return params;
        }

        @Override
        public void onResponse(Object shs) {
            // Only a successful ShsResult updates the list: the "list" entry of its data map is
            // turned back into JSON text, parsed into provinces, loaded into the left column, and
            // the popup is opened.
            if (shs instanceof ShsResult) {
                ShsResult result = (ShsResult) shs;
                if (result.isRet()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> mapData = (Map<String, Object>) result.getData();
                    String jsonString = JSON.toJSONString(mapData.get("list"));
                    List<CProvince> tmp = CProvince.parseList(jsonString);
                    mPopupArea.updateLeft(tmp);
                    showAreaPopup();
                }
            }
        }
    }

    /**
     * Renders hospital rows with name and level, using a view holder stored in the row's tag to
     * skip repeated findViewById calls on recycled rows.
     */
    private static class HospitalAdapter extends RecoverAdapter<Hospital> {

        public HospitalAdapter(Context ctx) {
            super(ctx);
        }

        private static class Holder {
            View layout;
            TextView tvHospitalName;
            TextView tvHospitalLevel;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder mHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.popup_drop_down_list_item_1, parent, false);
                mHolder = new Holder();
                mHolder.layout = convertView.findViewById(R.id.item_layout);
                mHolder.tvHospitalName = (TextView) convertView.findViewById(R.id.main_tv);
                mHolder.tvHospitalLevel = (TextView) convertView.findViewById(R.id.secondary_tv);
                convertView.setTag(mHolder);
            } else {
                mHolder = (Holder) convertView.getTag();
            }

            ListView listView = (ListView) parent;
            // ListView counts header rows in its checked positions, so the adapter position is
            // offset by the header count. Example: with one header, adapter row 0 is list position
            // 1.
            if (listView.isItemChecked(listView.getHeaderViewsCount() + position)) {
                mHolder.layout.setBackgroundColor(Color.WHITE);
                mHolder.tvHospitalName.setTextColor(getContext().getResources().getColor(R.color.shs_blue));
                mHolder.tvHospitalLevel.setTextColor(getContext().getResources().getColor(R.color.shs_blue));
            } else {
                mHolder.layout.setBackgroundResource(R.drawable.popup_grey);
                mHolder.tvHospitalName.setTextColor(getContext().getResources().getColor(R.color.black_text));
                mHolder.tvHospitalLevel.setTextColor(getContext().getResources().getColor(R.color.secondary_tv_color));
            }
            mHolder.tvHospitalName.setText(getItem(position).getName());
            mHolder.tvHospitalLevel.setText(getItem(position).getLevel());
            return convertView;
        }
    }

    private class HospitalTask extends BaseHttpTask {
        /**
         * The page this task asks for, fixed at creation; onResponse uses it rather than the
         * activity's counter, so a late response is still handled for the page it requested.
         */
        int pageNum = 1;
        public HospitalTask(int pageNum) {
            super();
            this.pageNum = pageNum;
        }

        @Override
        public String getUrl() {
            // The page size of 20 appears both in the URL path and in the params and key, so both
            // places must change together.
            int pageSize = 20;
            return String.format("http://api.service.example/healthtree-patient/doctorSearch/findHos/%s/%s.json", pageNum, pageSize);
        }

        @Override
        public Map<String, ? extends Object> getParam() {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("pageNum", String.valueOf(pageNum));
            int pageSize = 20;
            params.put("pageSize", String.valueOf(pageSize));
            // The key is the lowercase MD5 of the fixed string followed by the page number and
            // page size, e.g. page 2 with size 20 appends "2" then "20".
            String key = DeviceUniqueUtil.strToMD5("YOUR_API_KEY_SALT" + String.valueOf(pageNum) + String.valueOf(pageSize)).toLowerCase();
            params.put("key", key);
            // 地区参数
            String provinceId = mParams.get("provinceId");
            if (!TextUtils.isEmpty(provinceId)) {
                params.put("provinceId", provinceId);
            }
            String cityId = mParams.get("cityId");
            if (!TextUtils.isEmpty(cityId)) {
                params.put("cityId", cityId);
            }
            return params;
        }

        @Override
        public void onResponse(Object shs) {
            if (shs instanceof ShsResult) {
                ShsResult result = (ShsResult) shs;
                if (result.isRet()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> mapData = (Map<String, Object>) result.getData();
                    String jsonString = JSON.toJSONString(mapData.get("list"));
                    List<Hospital> tmp = Hospital.parseList(jsonString);
                    // Page 1 replaces the list and opens the popup; later pages are merged with
                    // addLeftUniq, so the popup stays as it is.
                    if(pageNum == 1){
                        mPopupHospital.updateLeft(tmp);
                        showHospitalPopup();
                    }else {
                        mPopupHospital.addLeftUniq(tmp);
                    }
                }
            }
            // Called whether or not the response succeeded, so the load-more state is always
            // ended.
            mPopupHospital.onLeftLoadCompleted();
        }
    }

    /**
     * Renders service names and shows the selection mark only on the checked row, with the same
     * header offset as HospitalAdapter.
     */
    private static class ServiceAdapter extends RecoverAdapter<String> {
        public ServiceAdapter(Context ctx) {
            super(ctx);
        }

        private static class Holder {
            View layout;
            TextView tvMain;
            View ivSeleFlag;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder mHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.popup_drop_down_list_item_1, parent, false);
                mHolder = new Holder();
                mHolder.layout = convertView.findViewById(R.id.item_layout);
                mHolder.tvMain = (TextView) convertView.findViewById(R.id.main_tv);
                mHolder.ivSeleFlag = convertView.findViewById(R.id.iv_sele_flag);
                convertView.setTag(mHolder);
            } else {
                mHolder = (Holder) convertView.getTag();
            }
            ListView listView = (ListView) parent;
            if (listView.isItemChecked(listView.getHeaderViewsCount() + position)) {
                mHolder.layout.setBackgroundColor(Color.WHITE);
                mHolder.tvMain.setTextColor(getContext().getResources().getColor(R.color.shs_blue));
                mHolder.ivSeleFlag.setVisibility(View.VISIBLE);
            } else {
                mHolder.layout.setBackgroundResource(R.drawable.popup_grey);
                mHolder.tvMain.setTextColor(getContext().getResources().getColor(R.color.black_text));
                mHolder.ivSeleFlag.setVisibility(View.GONE);
            }
            mHolder.tvMain.setText(getItem(position));
            return convertView;
        }

    }

    private class V1DepartmentTask extends BaseHttpTask {

        @Override
        public String getUrl() {
            return String.format("http://api.service.example/healthtree-patient/doctorSearch/findDep/%s/%s.json", 0, 0);
        }

        @Override
        public Map<String, ? extends Object> getParam() {
            // Departments are narrowed by whichever of province, city and hospital are currently
            // in mParams.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("extra", String.valueOf(-1));
            String key = DeviceUniqueUtil.strToMD5("YOUR_API_KEY_SALT").toLowerCase();
            params.put("key", key);
            String provinceId = mParams.get("provinceId");
            if (!TextUtils.isEmpty(provinceId)) {
                params.put("provinceId", provinceId);
            }
            String cityId = mParams.get("cityId");
            if (!TextUtils.isEmpty(cityId)) {
                params.put("cityId", cityId);
            }
            String hospitalId = mParams.get("hospitalSn");
            if (!TextUtils.isEmpty(hospitalId)) {
                params.put("hospitalSn", hospitalId);
            }
            return params;
        }

        @Override
        public void onResponse(Object shs) {
            if (shs instanceof ShsResult) {
                ShsResult result = (ShsResult) shs;
                if (result.isRet()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> mapData = (Map<String, Object>) result.getData();
                    String jsonString = JSON.toJSONString(mapData.get("list"));
                    List<Department> tmp = Department.parseList(jsonString);
                    // The right column is emptied so subclasses of a previous department list are
                    // not shown beside the new one.
                    mPopupDepartment.updateLeft(tmp);
                    // v2置空
                    mPopupDepartment.updateRight(new ArrayList<Department2>());
                    showDepartmentPopup();
                }
            }
        }
    }

    /**
     * Keeps at most one radio button checked. Example: with area checked, check on the hospital id
     * unchecks area, checks hospital and stores that id; check(-1) only unchecks the current one.
     * Checking the already checked id returns at once.
     */
    private void check(int viewId) {
        if (viewId != -1 && viewId == mCheckedId) {
            return;
        }
        if (mCheckedId != -1) {
            setCheckedState(mCheckedId, false);
        }
        if (viewId != -1) {
            setCheckedState(viewId, true);
        }
        setCheckedId(viewId);
    }

    private void clearCheck() {
        check(-1);
    }

    /**
     * The lookup goes through findViewById, so an id without a RadioButton in the layout is
     * skipped.
     */
    private void setCheckedState(int viewId, boolean checked) {
        View view = findViewById(viewId);
        if (view != null && view instanceof RadioButton) {
            ((RadioButton) view).setChecked(checked);
        }
    }

    private void setCheckedId(int viewId) {
        mCheckedId = viewId;
    }
}
