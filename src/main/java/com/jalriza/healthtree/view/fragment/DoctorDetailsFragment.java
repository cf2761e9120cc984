/*
 * Shows one doctor's profile page: a header with the doctor's details and a list under three tabs
 * (services, consultation records and patient ratings). On every resume it fetches the doctor's
 * record and parses its flags and services. It then fills the header, attaches the click handlers
 * and selects the remembered tab. The services tab is built locally from the fetched record, while
 * the other two tabs load 20 rows per page from the server. Pull-down and pull-up gestures go
 * through onRefresh and onLoadMore, and every response ends in refreshCompleted. Buying a service
 * first fetches the account balance and then opens a purchase screen with the data gathered in
 * toOtherData.
 */
package com.jalriza.healthtree.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.ShareUtils;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.toolbox.UIHelper;
import com.jalriza.healthtree.view.AddDoctorVerifyActivity;
import com.jalriza.healthtree.view.BaseActivity;
import com.jalriza.healthtree.view.ChatActivity;
import com.jalriza.healthtree.view.DoctorIntroduce;
import com.jalriza.healthtree.view.FreeConsultationActivity;
import com.jalriza.healthtree.view.MyDoctorBuyOutpatientActivity;
import com.jalriza.healthtree.view.MyDoctorBuyTelActivity;
import com.jalriza.healthtree.view.MyPayDetailsActivity;
import com.jalriza.healthtree.view.OnlineChatActivity;
import com.jalriza.healthtree.widget.DoctorPortraitAndName;
import com.jalriza.healthtree.widget.pull.PullToRefreshLayout;
import com.jalriza.healthtree.widget.pull.PullableListView;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment is the scroll callback for its list, which keeps the floating tab bar in step with
 * the header copy. It is also the refresh listener for pull-down and pull-up. The host activity
 * must implement OnButtonClickListener.
 */
public class DoctorDetailsFragment extends Fragment implements PullableListView.Callbacks,
        PullToRefreshLayout.OnRefreshListener {

    /**
     * Lowest star rating an evaluation may carry. The rating bar is clamped up to it, and a lower
     * value blocks submission.
     */
    private static final float MIN_RATING = 1.0F;
    /**
     * Maximum number of characters accepted in the evaluation text. It is also passed into the
     * over-limit warning string.
     */
    private static final int EVALUATE_TEXT_MAX = 100;
    private RequestFactory requestFactory;
    private View headerView;
    private LinearLayout llAddOrRemoveDoctor;
    private ImageView ivAddOrRemoveDoctor;
    private LinearLayout llEvaluateDoctor, llBack;
    private TextView tvAddOrRemoveDoctor;

    private RelativeLayout rlDoctorceIntroduce;
    private PullableListView lv;
    private PullToRefreshLayout refresh_view;
    private LinearLayout llContainerTitle, llServiceProvisioningCheckedView, llConsultRecordCheckedView,
            llSatisfactionOfPatientsCheckedView, llContainerTitleInHeader,
            llServiceProvisioningCheckedViewInHeader,
            llConsultRecordCheckedViewInHeader, llSatisfactionOfPatientsCheckedViewInHeader;
    private ImageView ivDocPhoto, ivRegDoc, ivShareDoctor;
    private TextView tvServiceProvisioning, tvConsultRecord, tvSatisfactionOfPatients,
            tvDocName, tvDocProfessionalAndDepartment,
            tvDocHospital, tvDocSpecialty, tvServiceProvisioningInHeader, tvConsultRecordInHeader, tvSatisfactionOfPatientsInHeader;
    private View vServiceProvisioningUnCheckedView, vConsultRecordUnCheckedView,
            vSatisfactionOfPatientsUnCheckedView, vServiceProvisioningUnCheckedViewInHeader,
            vConsultRecordUnCheckedViewInHeader, vSatisfactionOfPatientsUnCheckedViewInHeader;

    /**
     * Set from the "isMyDoctor" field ("1" means true). It decides whether the add/remove button
     * adds the doctor or asks to cancel the follow.
     */
    private boolean isMyDoctor = false;
    private boolean iAmVip = false;
    private boolean isExpand = false;
    /**
     * Taken from the "canComment" field. When it is false, tapping evaluate shows a toast instead
     * of the rating dialog.
     */
    private boolean canComment = false;
    /**
     * True when the "regDoc" field equals "1". It controls the signed badge, the placeholder state
     * of the online service, the online row title and price, and whether tapping online buys a
     * service or opens free consultation.
     */
    private boolean regDoc = false;

    /**
     * The last successful doctor-detail payload. It is read for the name, portrait and id by later
     * requests and share text, so those actions rely on a completed load.
     */
    private HashMap<String, Object> docDetailsData;
    private String docId;
    private BaseAdapter listAdapter;
    private ArrayList<HashMap<String, Object>> listData;
    //跳转至其他界面时 使用的数据存储对象
    private HashMap<String, Object> toOtherData = new HashMap<String, Object>();

    /**
     * The tab whose rows the list currently holds, or -1 for none. initData resets it to -1 so the
     * next switchListViewDataToType call always reloads, even when the tab is unchanged.
     */
    private int currentShowType = -1;
    private ArrayList<HashMap<String, Object>> serviceList;
    /**
     * Page number of the last requested page for the paged tabs. It is incremented before each
     * request, so after clearListViewData sets it to 0 the next fetch asks for page 1.
     */
    private int currentPage = 0;
    /**
     * Row count held after the last page arrived. Compared with totalNum, it decides whether
     * pull-up loading stays enabled.
     */
    private int loadNum = 0;
    private int totalNum = 0;
    /**
     * isRefresh and isLoadMore record which gesture is pending. refreshCompleted finishes only
     * that gesture's indicator and then clears the flag.
     */
    private boolean isRefresh = false;
    private boolean isLoadMore = false;
    private final static int TYPE_DOCTOR_SERVICE = 1;       //医生服务
    private final static int TYPE_DOCTOR_CONSULT_RECORD = 2;//会诊记录
    private final static int TYPE_DOCTOR_SATISFACTION_OF_PATIENTS = 3;  //患者满意度
    /**
     * Parsed from "msgCount". A value above zero means an online consultation is still open, and
     * the count is passed along when continuing the chat.
     */
    private int msgCount;   // 消息条数
    public static String FROM = "fromDoctorDetail";
    /**
     * True when msgCount is zero. When false, the online row reads "continue consultation" and a
     * tap opens the existing chat instead of a new purchase.
     */
    private Boolean isCompleteOnline = true;
    private ShareUtils shareUtils;
    /**
     * The tab the user last chose. Unlike currentShowType, it survives each detail reload, so
     * initViewData can reselect it.
     */
    private int TYPE = TYPE_DOCTOR_SERVICE;
    public SharedPreferencesHelper sharedHelper = null;
    /**
     * The host activity, cast in onAttach. It is told when the back button is pressed and when
     * cancelling the follow succeeds.
     */
    private OnButtonClickListener onButtonClickListener;

    @Nullable
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        shareUtils = new ShareUtils(getActivity());
        // The fragment expects a "docId" string argument. Without arguments this line throws, and
        // an empty id makes onResume skip the load.
        docId = getArguments().getString("docId");
        requestFactory = new RequestFactory(getActivity());
        sharedHelper = SharedPreferencesHelper.getInstance(getActivity());
        View view = inflater.inflate(R.layout.fragment_doctor_details,
                container, false);
        findViews(view);
        initHeaderView(inflater);
        // The header is added as a non-selectable item, so it is list position 0 and row data
        // starts at position 1. getItemAtPosition in the item click handler accounts for this
        // offset.
        lv.addHeaderView(headerView, null, false);
        lv.setHeaderDividersEnabled(false);// 没有分割线
        // Back is wired here, before any data loads, so the page can be left even if the detail
        // request fails. addListeners sets the same listener again later.
        llBack.setOnClickListener(onClickListener);
        return view;
    }

    private void initHeaderView(LayoutInflater inflater) {
        headerView = inflater.inflate(R.layout.doctor_details_list_header, null);
        findHeaderViews(headerView);
    }

    /**
     * One shared handler for every clickable view on the page, dispatched by view id. Each tab is
     * listed twice because the floating bar and the header copy both carry it.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.llBack:
                    onButtonClickListener.onReturnClicked();
                    break;
                case R.id.ivShareDoctor:

                    // Sharing needs a logged-in user. Any exception while requesting share info is
                    // printed and swallowed.
                    if (!AppEngine.hasLogIn()) {
                        UIHelper.showLogin(getActivity());
                    } else {
                        try {
                            getShareInfo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case R.id.rlDoctorceIntroduce://个人简介
                    Intent intent = new Intent(getActivity(), DoctorIntroduce.class);
                    intent.putExtra("docId", docId);
                    startActivity(intent);
                    break;
                // The label and icon set in initViewData follow isMyDoctor. A current doctor gets
                // a confirm-and-cancel dialog, and otherwise the verify screen opens to add the
                // doctor.
                case R.id.llAddOrRemoveDoctor:
                    if (!AppEngine.hasLogIn()) {
                        UIHelper.showLogin(getActivity());
                    } else {
                        if (isMyDoctor) {
                            cancelAttentionDoctor();
                        } else {
                            addDoctor();
                        }
                    }
                    break;
                // Evaluation requires login and canComment. Otherwise a toast explains that the
                // user has not consulted the doctor or bought a service.
                case R.id.llEvaluateDoctor:
                    if (!AppEngine.hasLogIn()) {
                        UIHelper.showLogin(getActivity());
                    } else {
                        if (canComment)
                            evaluateDoctor();
                        else
                            Toast.makeText(
                                    getActivity(),
                                    "您未咨询过医生或者未购买医生的服务，暂时不能评价",
                                    Toast.LENGTH_SHORT).show();
                    }
                    break;

                // Tab taps store the choice in TYPE before switching, so a later reload returns to
                // the same tab.
                case R.id.tvServiceProvisioningInHeader://医生服务
                case R.id.tvServiceProvisioning://医生服务

                    TYPE = TYPE_DOCTOR_SERVICE;
                    switchListViewDataToType(TYPE_DOCTOR_SERVICE);

                    break;
                case R.id.tvConsultRecordInHeader: //会诊记录
                case R.id.tvConsultRecord://会诊记录
                    TYPE = TYPE_DOCTOR_CONSULT_RECORD; //会诊记录
                    switchListViewDataToType(TYPE_DOCTOR_CONSULT_RECORD);

                    break;
                case R.id.tvSatisfactionOfPatientsInHeader://患者满意度
                case R.id.tvSatisfactionOfPatients://患者满意度
                    TYPE = TYPE_DOCTOR_SATISFACTION_OF_PATIENTS; //患者满意度
                    switchListViewDataToType(TYPE_DOCTOR_SATISFACTION_OF_PATIENTS);

                    break;
            }
        }
    };

    private void addHeaderViewsListener() {
    }

    private void findHeaderViews(View view) {

        llBack = (LinearLayout) view.findViewById(R.id.llBack);
        ivShareDoctor = (ImageView) view.findViewById(R.id.ivShareDoctor);
        ivDocPhoto = (ImageView) view.findViewById(R.id.ivDocPhoto);
        ivRegDoc = (ImageView) view.findViewById(R.id.ivRegDoc);
        tvDocName = (TextView) view.findViewById(R.id.tvDocName);
        tvDocProfessionalAndDepartment = (TextView) view
                .findViewById(R.id.tvDocProfessionalAndDepartment);
        tvDocHospital = (TextView) view.findViewById(R.id.tvDocHospital);

        tvDocSpecialty = (TextView) view.findViewById(R.id.tvDocSpecialty);
        rlDoctorceIntroduce = (RelativeLayout) view.findViewById(R.id.rlDoctorceIntroduce);

        llContainerTitleInHeader = (LinearLayout) view
                .findViewById(R.id.llContainerTitleInHeader);

        tvServiceProvisioningInHeader = (TextView) view
                .findViewById(R.id.tvServiceProvisioningInHeader);
        tvConsultRecordInHeader = (TextView) view
                .findViewById(R.id.tvConsultRecordInHeader);
        tvSatisfactionOfPatientsInHeader = (TextView) view
                .findViewById(R.id.tvSatisfactionOfPatientsInHeader);
        llServiceProvisioningCheckedViewInHeader = (LinearLayout) view
                .findViewById(R.id.llServiceProvisioningCheckedViewInHeader);
        vServiceProvisioningUnCheckedViewInHeader = view
                .findViewById(R.id.vServiceProvisioningUnCheckedViewInHeader);
        llConsultRecordCheckedViewInHeader = (LinearLayout) view
                .findViewById(R.id.llConsultRecordCheckedViewInHeader);
        vConsultRecordUnCheckedViewInHeader = view
                .findViewById(R.id.vConsultRecordUnCheckedViewInHeader);
        llSatisfactionOfPatientsCheckedViewInHeader = (LinearLayout) view
                .findViewById(R.id.llSatisfactionOfPatientsCheckedViewInHeader);
        vSatisfactionOfPatientsUnCheckedViewInHeader = view
                .findViewById(R.id.vSatisfactionOfPatientsUnCheckedViewInHeader);
    }

    /**
     * The doctor is reloaded on every resume, for example after returning from a purchase or the
     * add-doctor screen. This keeps follow state, message count and services current, and the load
     * shows a progress dialog.
     */
    @Override
    public void onResume() {
        if (!TextUtils.isEmpty(docId)) {
            getDoctorDetails(true);
        }
        super.onResume();
    }

    /**
     * The cast fails with ClassCastException if the host activity does not implement
     * OnButtonClickListener.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        onButtonClickListener = (OnButtonClickListener) activity;
    }

    /**
     * Callbacks the host activity provides: leaving the page, and reacting once the user stops
     * following this doctor.
     */
    public interface OnButtonClickListener {
        public void onReturnClicked();

        public void onCancelAttentionSuccess();
    }

    /**
     * 获取医生详情
     */
    private void getDoctorDetails(boolean showProgressDialog) {
        // Loads the doctor record. On success it runs initData, initViewData and then
        // addListeners, in that order, because each step needs the state set by the one before.
        requestFactory.raiseRequest(showProgressDialog,
                new BaseHttpTask() {

                    @Override
                    public String getUrl() {
                        // Logged-in users and guests use different endpoints. Both take the same
                        // docId and the same secretKey parameter.
                        return AppEngine.hasLogIn()
                                ? String.format("http://api.healthtree.example/healthtree-patient/doctor/info/%s.json", docId)
                                : String.format("http://api.healthtree.example/healthtree-patient/doctor/infoWithKey/%s.json", docId);
                    }

                    @Override
                    public Map<String, ? extends Object> getParam() {
                        HashMap<String, String> params = new HashMap<String, String>();
                        // The secretKey is the MD5 of a fixed prefix joined to docId, lower-cased.
                        // The same derivation is used for the paged record and rating requests.
                        params.put("secretKey", DeviceUniqueUtil.strToMD5("SECRET_SALT_PLACEHOLDER" + docId).toLowerCase());
                        return params;
                    }

                    @Override
                    public void onResponse(Object response) {
                        // A failed or non-result response leaves the previous data and views
                        // untouched, but still ends any pending pull gesture below.
                        if (response instanceof ShsResult) {
                            ShsResult ret = (ShsResult) response;
                            if (ret.isRet()) {
                                docDetailsData = (HashMap<String, Object>) ret.getData();
                                initData();
                                initViewData();
                                addListeners();
                            }
                        }
                        // refreshCompleted is called on every outcome, so a pull-down started from
                        // the services tab always stops spinning.
                        refreshCompleted();
                    }
                });
    }

    private void findViews(View view) {
        llAddOrRemoveDoctor = (LinearLayout) view
                .findViewById(R.id.llAddOrRemoveDoctor);
        ivAddOrRemoveDoctor = (ImageView) view
                .findViewById(R.id.ivAddOrRemoveDoctor);
        llEvaluateDoctor = (LinearLayout) view
                .findViewById(R.id.llEvaluateDoctor);
        tvAddOrRemoveDoctor = (TextView) view
                .findViewById(R.id.tvAddOrRemoveDoctor);

        lv = (PullableListView) view.findViewById(R.id.lv);
        refresh_view = (PullToRefreshLayout) view.findViewById(R.id.refresh_view);
        lv.setCallbacks(this);

        llContainerTitle = (LinearLayout) view
                .findViewById(R.id.llContainerTitle);
        tvServiceProvisioning = (TextView) view
                .findViewById(R.id.tvServiceProvisioning);
        tvConsultRecord = (TextView) view.findViewById(R.id.tvConsultRecord);
        tvSatisfactionOfPatients = (TextView) view
                .findViewById(R.id.tvSatisfactionOfPatients);
        llServiceProvisioningCheckedView = (LinearLayout) view
                .findViewById(R.id.llServiceProvisioningCheckedView);
        vServiceProvisioningUnCheckedView = view
                .findViewById(R.id.vServiceProvisioningUnCheckedView);
        llConsultRecordCheckedView = (LinearLayout) view
                .findViewById(R.id.llConsultRecordCheckedView);
        vConsultRecordUnCheckedView = view
                .findViewById(R.id.vConsultRecordUnCheckedView);
        llSatisfactionOfPatientsCheckedView = (LinearLayout) view
                .findViewById(R.id.llSatisfactionOfPatientsCheckedView);
        vSatisfactionOfPatientsUnCheckedView = view
                .findViewById(R.id.vSatisfactionOfPatientsUnCheckedView);
    }

    /**
     * Parses the flags from docDetailsData, whose values arrive as strings except canComment. A
     * missing "isMyDoctor", "vip" or "msgCount" field makes these lines throw.
     */
    @SuppressWarnings("unchecked")
    private void initData() {
        isMyDoctor = ((String) docDetailsData.get("isMyDoctor")).equals("1") ? true
                : false;
        iAmVip = ((String) docDetailsData.get("vip")).equals("1") ? true : false;
        // canComment is cast straight to Boolean, unlike the other flags, which are compared with
        // "1".
        canComment = (Boolean) docDetailsData.get("canComment");
        regDoc = "1".equals((String) docDetailsData.get("regDoc"));//是否是签约用户
        serviceList = (ArrayList<HashMap<String, Object>>) docDetailsData
                .get("meal");

        // Worked example: "3" gives msgCount 3 and isCompleteOnline false, so the online row shows
        // continue consultation; "0" gives true.
        msgCount = Integer.parseInt((String) docDetailsData.get("msgCount"));
        if (msgCount > 0) {
            isCompleteOnline = false;
        } else {
            isCompleteOnline = true;
        }
        completeService();
        // A new list and adapter are made on each load. initViewData then attaches this adapter,
        // so rows from the previous load are dropped.
        listData = new ArrayList<HashMap<String, Object>>();
        listAdapter = new MyListAdapter(listData);
        currentShowType = -1;
    }

    /**
     * Rebuilds serviceList in place into exactly three entries, in the order online (type "2"),
     * phone ("0") and outpatient ("1"). A type missing from the server gets a placeholder, and
     * entries with any other type are dropped.
     */
    @SuppressWarnings("unchecked")
    private void completeService() {
        HashMap<String, Object> tel = null;
        HashMap<String, Object> online = null;
        HashMap<String, Object> outpatient = null;
        // When the server sends two entries of the same type, the later one wins.
        for (HashMap<String, Object> oneService : serviceList) {
            if (((String) oneService.get("type")).equals("0")) {
                tel = oneService;
            } else if (((String) oneService.get("type")).equals("1")) {
                outpatient = oneService;
            } else if (((String) oneService.get("type")).equals("2")) {
                online = oneService;
            }
        }
        // The list is cleared only after the scan, because the kept entries are held in the local
        // variables.
        serviceList.clear();
        // A missing online service still appears. It is marked open ("2") for a doctor whose
        // regDoc flag is false, so that row leads to free consultation, and closed ("0") when
        // regDoc is true. Example: the server sends phone and outpatient only, with regDoc false.
        // The list becomes [online(open), phone, outpatient].
        if (online == null) {
            online = new HashMap<String, Object>();
            online.put("type", "2");

            if (regDoc) {
                online.put("markClosed", "0");
            } else {
                online.put("markClosed", "2");
            }
        }
        serviceList.add(online);
        // Missing phone and outpatient services are added closed, so their rows show "not
        // supported" and refuse taps.
        if (tel == null) {
            tel = new HashMap<String, Object>();
            tel.put("type", "0");
            tel.put("markClosed", "0");

        }
        serviceList.add(tel);

        if (outpatient == null) {
            outpatient = new HashMap<String, Object>();
            outpatient.put("type", "1");
            outpatient.put("markClosed", "0");
        }
        serviceList.add(outpatient);
    }

    /**
     * Fills the header from docDetailsData, counts open services and sets tab captions. It
     * attaches the fresh adapter and reselects the remembered tab. A NumberFormatException here is
     * printed and the rest of the method is skipped.
     */
    private void initViewData() {
        try {
            if (!regDoc) {
                ivRegDoc.setVisibility(View.GONE);
            } else {
                ivRegDoc.setVisibility(View.VISIBLE);
            }
            if ("0".equals((String) docDetailsData.get("sex"))) {
                ImageUtils.loadImage(ivDocPhoto, (String) docDetailsData.get("portrait"), R.drawable.doctor);
            } else {
                ImageUtils.loadImage(ivDocPhoto, (String) docDetailsData.get("portrait"), R.drawable.doctor);
            }
            String text = (String) docDetailsData.get("name");
            setText(tvDocName, text);
            text = (String) docDetailsData.get("professional") + " | " + (String) docDetailsData.get("departmentDetail");
            setText(tvDocProfessionalAndDepartment, text);

            text = (String) docDetailsData.get("hospital");
            setText(tvDocHospital, text);

            text = (String) docDetailsData.get("speciality");
            setText(tvDocSpecialty, text);

            if (isMyDoctor) {
                ivAddOrRemoveDoctor.setImageResource(R.drawable.delete_icon);
                text = getString(R.string.remove_doctor_from_my_list);
            } else {
                ivAddOrRemoveDoctor.setImageResource(R.drawable.plus_icon);
                text = getString(R.string.add_doctor_to_my_list);
            }
            setText(tvAddOrRemoveDoctor, text);

            // Only entries with markClosed "2" count as provided. Example: open online
            // placeholder, closed phone, open outpatient gives a caption of 2. The placeholder
            // from completeService is counted too.
            int serviceNum = 0;
            for (HashMap<String, Object> map : serviceList) {
                if ("2".equals(map.get("markClosed"))) {//医生开通该服务
                    serviceNum++;
                }
            }
            text = getString(R.string.provide_service) + "\n" + serviceNum;
            setText(tvServiceProvisioning, text);

            // Each caption goes to both the floating tab bar and its copy in the list header, so
            // either shows the same counts.
            setText(tvServiceProvisioningInHeader, text);

            text = (String) docDetailsData.get("advisoryNum");
            if (!TextUtils.isEmpty(text)) {
                text = getString(R.string.consult_record) + "\n" + text;
            } else {
                text = getString(R.string.consult_record);
            }
            setText(tvConsultRecord, text);

            setText(tvConsultRecordInHeader, text);
            text = (String) docDetailsData.get("commentNum");
            if (!TextUtils.isEmpty(text)) {
                text = getString(R.string.satisfaction_of_patients) + "\n" + text;
            } else {
                text = getString(R.string.satisfaction_of_patients);
            }
            setText(tvSatisfactionOfPatients, text);

            setText(tvSatisfactionOfPatientsInHeader, text);

            // Pull-up starts disabled. The paged tabs turn it on once a response shows more rows
            // remain.
            lv.setCanPullDown(true);
            lv.setCanPullUp(false);
            lv.setAdapter(listAdapter);

            // Because initData reset currentShowType to -1, this always repopulates the list for
            // the remembered tab, even when it is the same tab as before.
            switch (TYPE) {
                case TYPE_DOCTOR_SERVICE:
                    switchListViewDataToType(TYPE_DOCTOR_SERVICE);
                    break;
                case TYPE_DOCTOR_CONSULT_RECORD:
                    switchListViewDataToType(TYPE_DOCTOR_CONSULT_RECORD);
                    break;
                case TYPE_DOCTOR_SATISFACTION_OF_PATIENTS:
                    switchListViewDataToType(TYPE_DOCTOR_SATISFACTION_OF_PATIENTS);
                    break;

                default:
                    break;
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty or null text hides the view instead of showing a blank. This method does not make a
     * hidden view visible again on a later load.
     */
    private void setText(TextView tv, String text) {

        if (!TextUtils.isEmpty(text)) {
            tv.setText(text);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after each successful load, because the header views need data first. Setting the same
     * listeners again replaces the earlier ones.
     */
    private void addListeners() {
        llEvaluateDoctor.setOnClickListener(onClickListener);
        llAddOrRemoveDoctor.setOnClickListener(onClickListener);
        llBack.setOnClickListener(onClickListener);
        ivShareDoctor.setOnClickListener(onClickListener);
        rlDoctorceIntroduce.setOnClickListener(onClickListener);
        tvConsultRecord.setOnClickListener(onClickListener);
        tvSatisfactionOfPatients.setOnClickListener(onClickListener);
        tvServiceProvisioning.setOnClickListener(onClickListener);

        tvConsultRecordInHeader.setOnClickListener(onClickListener);
        tvSatisfactionOfPatientsInHeader.setOnClickListener(onClickListener);
        tvServiceProvisioningInHeader.setOnClickListener(onClickListener);

        // Handles row taps; the action depends on the current tab.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the list is empty, the adapter still shows one placeholder row (see
                // getCount), and tapping it does nothing.
                if (listData.size() == 0) {
                    return;
                }
                // getItemAtPosition skips the header, so position 1 maps to the first entry of
                // listData.
                HashMap<String, Object> rawData = (HashMap<String, Object>) parent.getItemAtPosition(position);
                switch (currentShowType) {
                    case TYPE_DOCTOR_SERVICE:
                        // Closed services are rejected before the login check, so guests also see
                        // the "not offered" toast.
                        if (!MethodUtils.getValueFormMap("markClosed", "", rawData).equals("2")) {
                            Toast.makeText(getActivity(), "医生未提供该服务", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!AppEngine.hasLogIn()) {
                            UIHelper.showLogin(getActivity());
                            return;
                        }
                        // 0表示电话，1表示门诊，2表示在线
                        if (((String) rawData.get("type")).equals("0")) {
                            // Phone (0) and outpatient (1) both start by fetching the balance.
                            // Online (2) follows the signed and open-chat rules below.
                            getBlanceAndBuyService(0, rawData);
                        } else if (((String) rawData.get("type")).equals("1")) {
                            getBlanceAndBuyService(1, rawData);
                        } else if (((String) rawData.get("type")).equals("2")) {
                            // 是否签约的用户,FreeConsultationActivity
                            if (regDoc) {
                                // A signed doctor with no open chat leads to a new online
                                // purchase. With unread messages, the existing chat opens with
                                // FromType "1" and the message count.
                                if (isCompleteOnline) {
                                    getBlanceAndBuyService(2, rawData);
                                } else {
                                    // 如果是继续咨询，则跳转过去
                                    Intent intent = new Intent(getActivity(), OnlineChatActivity.class);
                                    // The chat screen receives a string map carrying the doctor
                                    // id, the source marker and the message count.
                                    Map<String, String> map = new HashMap<>();
                                    map.put("oppositeId", docId);
                                    //医生详情，医生服务列表里
                                    map.put("FromType", "1");
                                    map.put("num", msgCount + "");
                                    intent.putExtra("data", (HashMap<String, String>) map);
                                    startActivity(intent);
                                }
                            } else {
                                //免费咨询
                                Intent intent = new Intent(getActivity(), FreeConsultationActivity.class);
                                intent.putExtra("fromDoctorDetails", true);
                                startActivity(intent);
                            }


                        }
                        break;
                    // Opens the chat history of a consultation record. The record's own "type" is
                    // passed on, and "typeMedicine" is always "2".
                    case TYPE_DOCTOR_CONSULT_RECORD:
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        String type = (String) rawData.get("type");
                        intent.putExtra("type", type);
                        intent.putExtra("typeMedicine", "2");
                        String dName = "";
                        // Type "0" records are titled after the first listed doctor, with the
                        // suffix 医生 added when missing. Example: "X" becomes "X医生", a name already
                        // ending in 医生 is kept, and an empty name gives "xxx医生". Every other type
                        // uses the consultation-centre title.
                        if (type.equals("0")) {
                            @SuppressWarnings("unchecked")
                            ArrayList<HashMap<String, Object>> doctors = (ArrayList<HashMap<String, Object>>) rawData
                                    .get("doctors");
                            // This needs a non-empty "doctors" list on type "0" records.
                            dName = (String) doctors.get(0).get("dName");
                            if (TextUtils.isEmpty(dName)) {
                                dName = "xxx医生";
                            } else if (!dName.endsWith("医生")) {
                                dName += "医生";
                            }
                        } else {
                            dName = "会诊中心";
                        }
                        intent.putExtra("titleName", dName);
                        intent.putExtra("pid", (String) rawData.get("pId"));
                        // FROM is used as both the extra key and its value, marking that the chat
                        // was opened from this page.
                        intent.putExtra(FROM, DoctorDetailsFragment.FROM);
                        startActivity(intent);
                        break;
                    case TYPE_DOCTOR_SATISFACTION_OF_PATIENTS:

                        break;

                    default:
                        break;
                }


            }
        });
        refresh_view.setOnRefreshListener(this);
    }

    /**
     * 请求金额，设置，各自服务跳转数据
     *
     * @param type
     * @param rawData
     */
    private void getBlanceAndBuyService(final int type, final HashMap<String, Object> rawData) {
        // toOtherData is shared by the fragment and reused for each purchase, so it is cleared
        // first. It is then filled across up to two responses before being handed to the next
        // screen.
        toOtherData.clear();
        //请求数据
        toOtherData.put("dname", docDetailsData.get("name"));
        toOtherData.put("doctorId", docId);

        // Fetches the account balance with a progress dialog. Only a successful result continues
        // to a purchase screen.
        requestFactory.raiseRequest(true, new BaseHttpTask() {
            public String getUrl() {
                return "https://api.healthtree.example/healthtree-patient/account/get.json";
            }

            @Override
            public void onResponse(Object response) {
                if (response instanceof ShsResult) {
                    ShsResult result = (ShsResult) response;
                    if (result.isRet()) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, String> data = (HashMap<String, String>) result.getData();

                        // These fields are common to every service type: balance, doctor portrait,
                        // and the doctor name saved in shared preferences for the online chat
                        // screen.
                        toOtherData.put("balance", data.get("balance"));
                        toOtherData.put("docIcon", (String) docDetailsData.get("portrait"));//获取医生头像
                        sharedHelper.put("onlinechatDocName", docDetailsData.get("name"));
                        // type mirrors the service's "type" string: 0 phone, 1 outpatient, 2
                        // online.
                        switch (type) {
                            case 0://跳转  电话咨询数据
                                toOtherData.put("mid", rawData.get("id"));
                                if (iAmVip) {
                                    toOtherData.put("mprice", rawData.get("vipPrice"));
                                } else {
                                    toOtherData.put("mprice", rawData.get("price"));
                                }

                                Intent intent = new Intent(getActivity(), MyDoctorBuyTelActivity.class);

                                // The phone purchase screen keeps photo selections in static
                                // collections. They are reset here so a new purchase starts
                                // without images from an earlier one.
                                MyDoctorBuyTelActivity.pathList.clear();
                                MyDoctorBuyTelActivity.mSelectPath.clear();
                                MyDoctorBuyTelActivity.photeImagePath = null;
                                MyDoctorBuyTelActivity.tempWebImgUrlMap.clear();

                                intent.putExtra("data", toOtherData);
                                intent.putExtra("isOnlineFrom", true);
                                startActivity(intent);
                                break;
                            // The outpatient price and a "VIP" marker are stored now. A second
                            // request then merges the appointment data before the screen opens.
                            case 1://门诊服务，区分VIP与非VIP价格
                                if (iAmVip) {
                                    toOtherData.put("mprice", rawData.get("vipPrice"));
                                    toOtherData.put("mvip", "VIP");
                                } else {
                                    toOtherData.put("mprice", rawData.get("price"));
                                    toOtherData.put("mvip", "");
                                }
                                // 获取线下咨询请求数据 再操作
                                getOutPatientServiceInfo();
                                break;
                            case 2://跳转到支付,线上的数据获取
                                toOtherData.put("mid", rawData.get("id"));
                                if (iAmVip) {
                                    toOtherData.put("mprice", rawData.get("vipPrice"));
                                } else {
                                    toOtherData.put("mprice", rawData.get("price"));
                                }

                                // Online consultation goes to payment details with isFromType 0.
                                // The price is the VIP or the normal one, as for phone.
                                Intent intent1 = new Intent(getActivity(), MyPayDetailsActivity.class);
                                intent1.putExtra("data", toOtherData);
                                //在线支付详情的跳转
                                intent1.putExtra("isFromType", 0);
                                startActivity(intent1);
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * 门诊服务数据
     */
    private void getOutPatientServiceInfo() {

        // Loads outpatient appointment data for the doctor's "id" field from the detail payload.
        // The data is merged into toOtherData, so any keys it shares with the earlier values
        // overwrite them, and the outpatient purchase screen then opens.
        requestFactory.raiseRequest(true, new BaseHttpTask() {
            @Override
            public String getUrl() {
                return String.format("http://api.healthtree.example/healthtree-patient/appointment/diagnosis/v2/show/%s.json",
                        (String) docDetailsData.get("id"));
            }

            @Override
            public void onResponse(Object response) {

                if (response instanceof ShsResult) {
                    ShsResult result = (ShsResult) response;
                    if (result.isRet()) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> data = (HashMap<String, Object>) result.getData();
                        toOtherData.putAll(data);

                        Intent intent = new Intent(getActivity(), MyDoctorBuyOutpatientActivity.class);
                        intent.putExtra("data", toOtherData);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Asks the server for a share link for docId. On success the share content is set up and the
     * share panel opened, in that order.
     */
    private void getShareInfo() {

        requestFactory.raiseRequest(new BaseHttpTask() {
            @Override
            public String getUrl() {
                return "http://api.healthtree.example/healthtree-patient/doctorInfo/get.json";
            }

            @Override
            public Map<String, ? extends Object> getParam() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("id", docId);
                return params;
            }

            @Override
            public void onResponse(Object response) {

                if (response instanceof ShsResult) {
                    ShsResult result = (ShsResult) response;
                    if (result.isRet()) {
                        String shareUri = (String) result.getData();
                        toShare(shareUri);
                        shareUtils.openShare();
                    }
                }
            }
        });
    }

    /**
     * Builds the share title by putting the quoted doctor name into a formatted string resource.
     * The body text, link and app icon are passed to the share helper.
     */
    private void toShare(String shareUri) {
        String title = String.format(getString(R.string.share_doctor_details_title), "\"" + (String) docDetailsData.get("name") + "\"");
        Log.e(" ======================", title);
        String content = getString(R.string.share_doctor_details_content);
        shareUtils.initSharedDoctorDetails(title, content, shareUri, new UMImage(getActivity(), R.drawable.ic_icon), null);

    }

    /**
     * 添加关注
     */
    private void addDoctor() {
        // The verify screen receives the id as an Integer. A docId that is not a decimal number
        // throws here.
        Intent it = new Intent(getActivity(), AddDoctorVerifyActivity.class);
        it.putExtra("doctorId", Integer.valueOf(docId));
        startActivity(it);
    }

    /**
     * 展开或收起专业擅长
     */
    private void packUpOrExpandDocSpecialty() {
        // Toggles the specialty text between one line and full length. isExpand records the state
        // after the toggle.
        if (isExpand) {
            tvDocSpecialty.setSingleLine(true);
        } else {
            tvDocSpecialty.setSingleLine(false);
        }
        isExpand = !isExpand ? true : false;
    }

    /**
     * 弹出取消关注提示框
     */
    private void cancelAttentionDoctor() {
        // Asks for confirmation first. Only the confirm button sends the request to stop following
        // this doctor.
        DialogUtils
                .showDialog(getActivity(), "提示", "你是否取消对该医生的关注?", "确定",
                        "取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 取消对该医生的关注
                                requestFactory.raiseRequest(
                                        new BaseHttpTask() {

                                            @Override
                                            public String getUrl() {
                                                // The request uses the "id" field of the loaded
                                                // record, not the docId argument.
                                                return "http://api.healthtree.example/healthtree-patient/doctor/patient/relieve/"
                                                        + (String) docDetailsData.get("id") + ".json";
                                            }

                                            @Override
                                            public void onResponse(Object response) {
                                                if (response instanceof ShsResult) {
                                                    ShsResult result = (ShsResult) response;
                                                    if (result.isRet()) {
                                                        // Only a successful result tells the host activity.
                                                        // This fragment does not change its own follow state
                                                        // here.
                                                        onButtonClickListener.onCancelAttentionSuccess();
                                                    }
                                                }
                                            }
                                        });
                            }
                        }, null);
    }

    /**
     * Renders one row layout for all three tabs. It shows one of the three blocks, or the empty
     * view, according to currentShowType.
     */
    class MyListAdapter extends MyBaseAdapter {

        public MyListAdapter(ArrayList<HashMap<String, Object>> listData) {
            super(listData);
        }

        @Override
        public int getCount() {
            // An empty list still reports one row, so the consultation and rating tabs can show
            // the empty view. Example: 0 rows gives a count of 1, and 5 rows gives 5.
            return listData.size() == 0 ? 1 : listData.size();
        }

        @SuppressWarnings("unchecked")
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard holder pattern: views are looked up once per inflated row and reused
            // through the view tag.
            final Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.fragment_doctor_details_list_item, null);
                holder.llService = (LinearLayout) convertView
                        .findViewById(R.id.llService);
                holder.llSatisfactionOfPatients = (LinearLayout) convertView
                        .findViewById(R.id.llSatisfactionOfPatients);
                holder.llDoctorConsultRecord = (LinearLayout) convertView
                        .findViewById(R.id.llDoctorConsultRecord);

                holder.emptyView = convertView.findViewById(R.id.emptyView);

                holder.ivServiceIcon = (ImageView) convertView
                        .findViewById(R.id.ivServiceIcon);
                holder.tvServiceTitle = (TextView) convertView
                        .findViewById(R.id.tvServiceTitle);
                holder.tvServicePrice = (TextView) convertView
                        .findViewById(R.id.tvServicePrice);

                holder.tvServiceProfile = (TextView) convertView
                        .findViewById(R.id.tvServiceProfile);
                holder.tvPhone = (TextView) convertView.findViewById(R.id.tvPhone);

                holder.rbStar = (RatingBar) convertView.findViewById(R.id.rbStar);
                holder.tvContent = (TextView) convertView
                        .findViewById(R.id.tvContent);
                holder.tvQuestion = (TextView) convertView
                        .findViewById(R.id.tvQuestion);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                holder.doctor1 = (DoctorPortraitAndName) convertView
                        .findViewById(R.id.doctor1);
                holder.doctor2 = (DoctorPortraitAndName) convertView
                        .findViewById(R.id.doctor2);
                holder.doctor3 = (DoctorPortraitAndName) convertView
                        .findViewById(R.id.doctor3);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // rawData stays null for the placeholder row of an empty list. Any exception while
            // binding a row is printed and the row is returned as it stands.
            HashMap<String, Object> rawData = null;
            try {
                // 显示数据
                if (listData.size() > 0) {
                    // getItem reads from the list this adapter holds, which initData sets to the
                    // same object as listData.
                    rawData = (HashMap<String, Object>) getItem(position);
                }
                // Each case shows exactly one of the three content blocks and hides the empty
                // view, except on the empty placeholder.
                switch (currentShowType) {
                    case TYPE_DOCTOR_SERVICE://医生服务
                        holder.emptyView.setVisibility(View.GONE);
                        holder.llDoctorConsultRecord.setVisibility(View.GONE);
                        holder.llService.setVisibility(View.VISIBLE);
                        holder.llSatisfactionOfPatients.setVisibility(View.GONE);
                        // The icon, title and profile text follow the service type. An online
                        // service is titled free consultation for a doctor whose regDoc flag is
                        // false.
                        if (((String) rawData.get("type")).equals("0")) {
                            holder.ivServiceIcon
                                    .setImageResource(R.drawable.v3_phone_icon);
                            holder.tvServiceTitle.
                                    setText(getString(R.string.title_tel_consultation));
                            holder.tvServiceProfile
                                    .setText(getString(R.string.tel_service_profile));
                        } else if (((String) rawData.get("type")).equals("1")) {
                            holder.ivServiceIcon
                                    .setImageResource(R.drawable.v3_outpatient_icon);
                            holder.tvServiceTitle.
                                    setText(getString(R.string.title_outpatient_consultation));
                            holder.tvServiceProfile
                                    .setText(getString(R.string.outpatient_service_profile));
                        } else if (((String) rawData.get("type")).equals("2")) {
                            holder.ivServiceIcon
                                    .setImageResource(R.drawable.v3_online_icon);
                            if (!regDoc) {
                                holder.tvServiceTitle.
                                        setText(getString(R.string.title_free_consultation));
                            } else {
                                holder.tvServiceTitle.
                                        setText(getString(R.string.title_online_consultation));
                            }
                            holder.tvServiceProfile
                                    .setText(getString(R.string.online_service_profile));
                        }
                        // 判断医生是否开通该服务
                        if (!"2".equals((String) rawData.get("markClosed"))) {
                            // A closed service shows a black "not supported" label instead of a
                            // price.
                            holder.tvServicePrice.setTextColor(Color.BLACK);
                            holder.tvServicePrice
                                    .setBackgroundResource(R.drawable.ash_service_price_bg_not_support);
                            holder.tvServicePrice
                                    .setText(getString(R.string.not_support));
                        } else {
                            // VIP users see "VIP", the currency sign, vipPrice and a per-time
                            // suffix, whether or not the doctor is signed. An open online chat
                            // replaces that with a green "continue consultation".
                            if (iAmVip) {
                                holder.tvServicePrice
                                        .setTextColor(Color.WHITE);
                                holder.tvServicePrice
                                        .setBackgroundResource(R.drawable.ash_service_price_bg_is_support_vip);
                                holder.tvServicePrice
                                        .setText("VIP " + getString(R.string.rmb_c) + getPrice(rawData)
                                                + getString(R.string.one_time));

                                // Shown only for the online row while unread messages remain.
                                if (((String) rawData.get("type")).equals("2")
                                        && !isCompleteOnline) {//在线咨询----屏蔽新购买
                                    holder.tvServicePrice.setTextColor(Color.WHITE);
                                    holder.tvServicePrice.
                                            setBackgroundResource(R.drawable.green_button_bg_normal);
                                    holder.tvServicePrice
                                            .setText("继续咨询");
                                }

                            } else {
                                //判断是否是签约 用户
                                if (regDoc) {
                                    // A non-VIP user with a signed doctor sees the normal price,
                                    // and online is again replaced by "continue consultation"
                                    // while a chat is open.
                                    holder.tvServicePrice
                                            .setTextColor(Color.WHITE);
                                    holder.tvServicePrice
                                            .setBackgroundResource(R.drawable.ash_service_price_bg_is_support);
                                    holder.tvServicePrice
                                            .setText(getString(R.string.rmb_c)
                                                    + getPrice(rawData)
                                                    + getString(R.string.one_time));

                                    if (((String) rawData.get("type")).equals("2")
                                            && !isCompleteOnline) {//在线咨询----屏蔽新购买
                                        holder.tvServicePrice.setTextColor(Color.WHITE);
                                        holder.tvServicePrice.
                                                setBackgroundResource(R.drawable.green_button_bg_normal);
                                        holder.tvServicePrice
                                                .setText("继续咨询");
                                    }

                                } else {
                                    // A non-VIP user with a doctor whose regDoc flag is false sees
                                    // a price of 0 on every open service row.
                                    holder.tvServicePrice
                                            .setTextColor(Color.WHITE);
                                    holder.tvServicePrice
                                            .setBackgroundResource(R.drawable.ash_service_price_bg_is_support);
                                    holder.tvServicePrice
                                            .setText(getString(R.string.rmb_c)
                                                    + 0
                                                    + getString(R.string.one_time));
                                }
                            }
                        }
                        break;
                    case TYPE_DOCTOR_CONSULT_RECORD://会诊记录
                        // With no records, the placeholder row shows the empty view only.
                        if (listData.size() == 0) {
                            holder.emptyView.setVisibility(View.VISIBLE);
                            holder.llDoctorConsultRecord.setVisibility(View.GONE);
                            holder.llService.setVisibility(View.GONE);
                            holder.llSatisfactionOfPatients.setVisibility(View.GONE);
                            break;
                        }
                        holder.emptyView.setVisibility(View.GONE);
                        holder.llDoctorConsultRecord.setVisibility(View.VISIBLE);
                        holder.llService.setVisibility(View.GONE);
                        holder.llSatisfactionOfPatients.setVisibility(View.GONE);
                        // 会诊内容
                        String text = (String) rawData.get("pContent");
                        if (!TextUtils.isEmpty(text)) {
                            holder.tvQuestion.setText(text);
                        } else {
                            holder.tvQuestion.setText("");
                        }
                        // 时间
                        text = (String) rawData.get("pDate");
                        if (!TextUtils.isEmpty(text)) {
                            holder.tvTime.setText(text);
                        } else {
                            holder.tvTime.setText("");
                        }
                        // 最多显示三位医生的头像和名字
                        holder.doctor1.setVisibility(View.GONE);
                        // All three doctor slots are hidden first, so a reused row never keeps
                        // portraits from a record it showed before.
                        holder.doctor2.setVisibility(View.GONE);
                        holder.doctor3.setVisibility(View.GONE);
                        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) rawData.
                                get("doctors");
                        // At most three doctors are shown, in the order they are listed.
                        if (list != null && list.size() > 0) {
                            // The switch falls through on purpose: three or more doctors fill slot
                            // 3, then slot 2, then slot 1. Two fill slots 2 and 1, and one fills
                            // only slot 1.
                            switch (list.size()) {
                                // Any size of 3 or more lands here; doctors after the third are
                                // ignored.
                                default:
                                    HashMap<String, Object> oneDoctor = list.get(2);
                                    holder.doctor3.setDoctorPhoto((String) oneDoctor.get("dIcon"));
                                    holder.doctor3.setDoctorName((String) oneDoctor.get("dName"));
                                    holder.doctor3.setVisibility(View.VISIBLE);
                                case 2:
                                    oneDoctor = list.get(1);
                                    holder.doctor2.setDoctorPhoto((String) oneDoctor.get("dIcon"));
                                    holder.doctor2.setDoctorName((String) oneDoctor.get("dName"));
                                    holder.doctor2.setVisibility(View.VISIBLE);
                                case 1:
                                    oneDoctor = list.get(0);
                                    holder.doctor1.setDoctorPhoto((String) oneDoctor.get("dIcon"));
                                    holder.doctor1.setDoctorName((String) oneDoctor.get("dName"));
                                    holder.doctor1.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                        break;
                    case TYPE_DOCTOR_SATISFACTION_OF_PATIENTS://患者满意度
                        if (listData.size() == 0) {
                            holder.emptyView.setVisibility(View.VISIBLE);
                            holder.llDoctorConsultRecord.setVisibility(View.GONE);
                            holder.llService.setVisibility(View.GONE);
                            holder.llSatisfactionOfPatients.setVisibility(View.GONE);
                            break;
                        }
                        holder.emptyView.setVisibility(View.GONE);
                        holder.llDoctorConsultRecord.setVisibility(View.GONE);
                        holder.llService.setVisibility(View.GONE);
                        holder.llSatisfactionOfPatients.setVisibility(View.VISIBLE);
                        // 电话
                        text = (String) rawData.get("cPName");
                        if (!TextUtils.isEmpty(text)) {
                            holder.tvPhone.setText(text);
                        } else {
                            holder.tvPhone.setText("");
                        }
                        // 内容
                        text = (String) rawData.get("cContent");
                        if (!TextUtils.isEmpty(text)) {
                            holder.tvContent.setText(text);
                        } else {
                            holder.tvContent.setText("");
                        }
                        // 分数
                        float star = Float.parseFloat((String) rawData.get("cStar"));
                        // "cStar" is parsed from a string, for example "4.5" gives 4.5 stars. A
                        // value that does not parse throws and is caught by the outer catch.
                        holder.rbStar.setRating(star);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }


        /**
         * Holds the looked-up child views of one row so getView can skip findViewById on reused
         * rows.
         */
        class Holder {
            LinearLayout llService, llDoctorConsultRecord,
                    llSatisfactionOfPatients;
            View emptyView;
            ImageView ivServiceIcon;
            TextView tvServiceTitle, tvServicePrice, tvServiceProfile;
            TextView tvPhone, tvContent;
            RatingBar rbStar;
            TextView tvQuestion, tvTime;
            DoctorPortraitAndName doctor1, doctor2, doctor3;
        }

    }

    /**
     * VIP users are charged vipPrice and all others price. Both are read as strings.
     */
    private String getPrice(HashMap<String, Object> map) {
        return iAmVip ? (String) map.get("vipPrice") : (String) map.get("price");
    }

    /**
     * 切换按钮文本颜色，背景色，显隐
     */
    private void switchRadioButtonText(int position) {
        // Resets all three tabs, highlights the chosen one, and repeats this on the header copy so
        // both bars always agree.
        resetButtonTextColor();
        switch (position) {
            case TYPE_DOCTOR_SERVICE:
                llServiceProvisioningCheckedView.setVisibility(View.VISIBLE);
                vServiceProvisioningUnCheckedView.setVisibility(View.GONE);
                tvServiceProvisioning.setTextColor(getResources().getColor(R.color.rb_title_checked_true));
                break;
            case TYPE_DOCTOR_CONSULT_RECORD:
                llConsultRecordCheckedView.setVisibility(View.VISIBLE);
                vConsultRecordUnCheckedView.setVisibility(View.GONE);
                tvConsultRecord.setTextColor(getResources().getColor(R.color.rb_title_checked_true));
                break;
            case TYPE_DOCTOR_SATISFACTION_OF_PATIENTS:
                llSatisfactionOfPatientsCheckedView.setVisibility(View.VISIBLE);
                vSatisfactionOfPatientsUnCheckedView.setVisibility(View.GONE);
                tvSatisfactionOfPatients.setTextColor(getResources().getColor(R.color.rb_title_checked_true));
                break;

            default:
                break;
        }
        // The header copy is updated on every call, so tabs chosen from either bar stay in step.
        switchRadioButtonTextInHeader(position);
    }

    /**
     * 切换headerBtn
     *
     * @param position
     */
    private void switchRadioButtonTextInHeader(int position) {
        // Same highlighting as switchRadioButtonText, applied to the tab views inside the list
        // header.
        resetButtonTextColorInHeader();
        switch (position) {
            case TYPE_DOCTOR_SERVICE:
                llServiceProvisioningCheckedViewInHeader.setVisibility(View.VISIBLE);
                vServiceProvisioningUnCheckedViewInHeader.setVisibility(View.GONE);
                tvServiceProvisioningInHeader.setTextColor(getResources().getColor(R.color.rb_title_checked_true));
                break;
            case TYPE_DOCTOR_CONSULT_RECORD:
                llConsultRecordCheckedViewInHeader.setVisibility(View.VISIBLE);
                vConsultRecordUnCheckedViewInHeader.setVisibility(View.GONE);
                tvConsultRecordInHeader.setTextColor(getResources().getColor(R.color.rb_title_checked_true));
                break;
            case TYPE_DOCTOR_SATISFACTION_OF_PATIENTS:
                llSatisfactionOfPatientsCheckedViewInHeader.setVisibility(View.VISIBLE);
                vSatisfactionOfPatientsUnCheckedViewInHeader.setVisibility(View.GONE);
                tvSatisfactionOfPatientsInHeader.setTextColor(getResources().getColor(R.color.rb_title_checked_true));
                break;

            default:
                break;
        }
    }

    /**
     * Returns every header tab to the unselected state: the underline placeholder shown, the
     * checked indicator hidden and the unchecked text colour.
     */
    private void resetButtonTextColorInHeader() {

        vConsultRecordUnCheckedViewInHeader.setVisibility(View.VISIBLE);
        vSatisfactionOfPatientsUnCheckedViewInHeader.setVisibility(View.VISIBLE);
        vServiceProvisioningUnCheckedViewInHeader.setVisibility(View.VISIBLE);
        llServiceProvisioningCheckedViewInHeader.setVisibility(View.GONE);
        llConsultRecordCheckedViewInHeader.setVisibility(View.GONE);
        llSatisfactionOfPatientsCheckedViewInHeader.setVisibility(View.GONE);
        tvConsultRecordInHeader.setTextColor(getResources().getColor(R.color.rb_title_checked_false));
        tvSatisfactionOfPatientsInHeader.setTextColor(getResources().getColor(R.color.rb_title_checked_false));
        tvServiceProvisioningInHeader.setTextColor(getResources().getColor(R.color.rb_title_checked_false));
    }

    /**
     * Returns every tab of the floating bar to the unselected state before one is highlighted.
     */
    private void resetButtonTextColor() {

        vConsultRecordUnCheckedView.setVisibility(View.VISIBLE);
        vSatisfactionOfPatientsUnCheckedView.setVisibility(View.VISIBLE);
        vServiceProvisioningUnCheckedView.setVisibility(View.VISIBLE);
        llServiceProvisioningCheckedView.setVisibility(View.GONE);
        llConsultRecordCheckedView.setVisibility(View.GONE);
        llSatisfactionOfPatientsCheckedView.setVisibility(View.GONE);
        tvConsultRecord.setTextColor(getResources().getColor(R.color.rb_title_checked_false));
        tvSatisfactionOfPatients.setTextColor(getResources().getColor(R.color.rb_title_checked_false));
        tvServiceProvisioning.setTextColor(getResources().getColor(R.color.rb_title_checked_false));
    }

    /**
     * 评价医生
     */
    private void evaluateDoctor() {
        // Builds the rating dialog from a layout with a text box and a star bar. Validation
        // happens in the confirm handler.
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_evaluate_doctor, null);
        final EditText etEvaluateContent = (EditText) view
                .findViewById(R.id.etEvaluateContent);
        final RatingBar rbStar = (RatingBar) view.findViewById(R.id.rbStar);
        // If the user drags below one star, the bar snaps back to MIN_RATING. Values set in code
        // are left alone.
        rbStar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                // Only user changes below 1.0 are raised. For example, dragging to 0 gives 1.0,
                // and 3.5 stays as it is.
                if (fromUser && rating < MIN_RATING) {
                    ratingBar.setRating(MIN_RATING);
                }
            }
        });
        // Auto-dismiss on OK is turned off, so a validation warning keeps the dialog open with the
        // user's input.
        DialogUtils.showDialog(getActivity(), null, view,
                getString(R.string.confirm),
                getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checks run in order: the rating first, then a length over
                        // EVALUATE_TEXT_MAX. A text of exactly 100 characters is accepted.
                        if (rbStar.getRating() < MIN_RATING) {
                            ((BaseActivity) getActivity()).toast(R.string.evaluate_no_rating_waring);
                        } else if (etEvaluateContent.getText().length() > EVALUATE_TEXT_MAX) {
                            ((BaseActivity) getActivity()).toast(getString(R.string.evaluate_text_over_limit, EVALUATE_TEXT_MAX));
                        } else {
                            // 评论
                            dialog.dismiss();
                            // The dialog closes only here, and the trimmed text is sent with the
                            // rating.
                            sendEvaluationToServer(rbStar.getRating(), etEvaluateContent.getText().toString().trim());
                        }
                    }
                }).setAutoDismissClickOk(false);
    }

    /**
     * 发送评论内容到服务器
     */
    private void sendEvaluationToServer(final float grade, final  String content) {
        // Posts the rating as a string, for example 4.0 becomes "4.0", together with the comment
        // text.
        requestFactory.raiseRequest(
                new BaseHttpTask() {

                    @Override
                    public String getUrl() {
                        return String.format("http://api.healthtree.example/healthtree-patient/doctorcomment/add/%s.json",
                                docId);
                    }

                    @Override
                    public Map<String, ? extends Object> getParam() {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("star", String.valueOf(grade));
                        params.put("comment", content);
                        return params;
                    }

                    @Override
                    public void onResponse(Object response) {
                        if (response instanceof ShsResult) {
                            ShsResult result = (ShsResult) response;

                            // Success needs both a positive result and data equal to "1". Anything
                            // else gives no message.
                            if (result.isRet() && "1".equals((String) result.getData())) {
                                Toast.makeText(getActivity(), "评论添加成功", Toast.LENGTH_SHORT).show();
                                // On the services tab, the current rows are cleared before the
                                // full reload.
                                if (currentShowType == TYPE_DOCTOR_SERVICE) {
                                    clearListViewData();
                                }
                                // Reloading the doctor refreshes counts such as the comment total,
                                // and rebuilds the list for the remembered tab.
                                getDoctorDetails(true);
                            }
                        }
                    }
                });
    }

    /**
     * Does nothing when the requested tab is already shown, so tapping the active tab neither
     * reloads nor resets paging.
     */
    private void switchListViewDataToType(int type) {
        // currentShowType is updated before any request, so the adapter and item clicks already
        // follow the new tab while its data loads.
        if (currentShowType != type) {
            currentShowType = type;
            clearListViewData();
            switchRadioButtonText(currentShowType);
            switch (type) {
                case TYPE_DOCTOR_SERVICE:
                    // The services tab is copied from the local serviceList and has no paging, so
                    // pull-up is switched off.
                    listData.addAll(serviceList);
                    listAdapter.notifyDataSetChanged();
                    lv.setCanPullUp(false);
                    break;
                case TYPE_DOCTOR_SATISFACTION_OF_PATIENTS:
                    // clearListViewData has reset currentPage to 0, so the paged tabs fetch page 1
                    // with a progress dialog.
                    getDoctorSatisfactionOfPatients(true);
                    break;
                case TYPE_DOCTOR_CONSULT_RECORD:
                    getDoctorConsultRecord(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Empties the shown rows and resets the paging counters, so the next paged request starts from
     * page 1.
     */
    private void clearListViewData() {
        listData.clear();
        currentPage = 0;
        loadNum = 0;
        totalNum = 0;
        listAdapter.notifyDataSetChanged();
    }

    /**
     * 获取会诊记录
     *
     * @param showProgressDialog 是否显示进度对话框
     */
    private void getDoctorConsultRecord(boolean showProgressDialog) {
        // The page is advanced before the request. A failed result moves it back so the same page
        // is asked for again.
        currentPage++;
        requestFactory.raiseRequest(showProgressDialog,
                new BaseHttpTask() {

                    @Override
                    public String getUrl() {
                        return String.format(
                                "http://api.healthtree.example/healthtree-patient/doctor/advisory/list/%s/%d/%d.json",
                                docId, currentPage, 20);
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResponse(Object response) {
                        if (response instanceof ShsResult) {
                            ShsResult ret = (ShsResult) response;
                            if (ret.isRet()) {
                                HashMap<String, Object> data = (HashMap<String, Object>) ret.getData();
                                // "count" is the server's total number of records, used to decide
                                // whether more pages exist.
                                totalNum = Integer.parseInt((String) data.get("count"));
                                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) data.get("list");
                                // Page 1 replaces the rows, and later pages are appended.
                                if (currentPage == 1) {//刷新数据
                                    listData.clear();
                                }
                                listData.addAll(list);
                                // Duplicates are removed after appending, so rows that appear on
                                // two pages are not shown twice.
                                MethodUtils.removeRepeat(listData);
                                listAdapter.notifyDataSetChanged();
                                //加载更多
                                loadNum = listData.size();
                                // Worked example with 20 rows per page and a count of 45: pages 1
                                // and 2 give 20 and then 40 rows, so pull-up stays on. Page 3
                                // brings 45, and pull-up is switched off.
                                if (loadNum < totalNum) {
                                    lv.setCanPullUp(true);
                                } else {
                                    lv.setCanPullUp(false);
                                }
                            } else {
                                // Only a negative result undoes the increment; the counter is not
                                // rolled back for other response types.
                                currentPage--;
                            }
                        }
                        // Ends any pending pull gesture, whatever the outcome.
                        refreshCompleted();
                    }

                    // Consultation records are always fetched fresh, never from the request cache.
                    @Override
                    public boolean isCache() {
                        return false;
                    }

                    @Override
                    public Map<String, ? extends Object> getParam() {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("secretKey",
                                DeviceUniqueUtil.strToMD5(
                                        "SECRET_SALT_PLACEHOLDER" + docId)
                                        .toLowerCase());
                        return params;
                    }
                });
    }

    /**
     * 患者满意度
     *
     * @param showProgressDialog
     */
    private void getDoctorSatisfactionOfPatients(boolean showProgressDialog) {
        // Same paging scheme as getDoctorConsultRecord, for patient ratings: increment first, 20
        // rows per page, page 1 replaces, later pages append.
        currentPage++;
        requestFactory.raiseRequest(showProgressDialog, new BaseHttpTask() {
            @Override
            public String getUrl() {
                // Page and size are formatted with %s here. For integers this gives the same
                // digits as the %d used by the record request.
                return String.format("http://api.healthtree.example/healthtree-patient/doctorcomment/list/%s/%s/%s.json",
                        docId, currentPage, 20);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(Object response) {
                if (response instanceof ShsResult) {
                    ShsResult ret = (ShsResult) response;
                    if (ret.isRet()) {
                        HashMap<String, Object> data = (HashMap<String, Object>) ret.getData();
                        totalNum = Integer.parseInt((String) data.get("count"));
                        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) data.get("list");
                        if (currentPage == 1) {//刷新数据
                            listData.clear();
                        }
                        listData.addAll(list);
                        MethodUtils.removeRepeat(listData);
                        listAdapter.notifyDataSetChanged();
                        //加载更多
                        loadNum = listData.size();
                        if (loadNum < totalNum) {
                            lv.setCanPullUp(true);
                        } else {
                            lv.setCanPullUp(false);
                        }
                    } else {
                        currentPage--;
                    }
                }
                refreshCompleted();
            }

            // Unlike the record request, this one leaves the caching choice to BaseHttpTask.
            @Override
            public boolean isCache() {
                return super.isCache();
            }

            @Override
            public Map<String, ? extends Object> getParam() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("secretKey",
                        DeviceUniqueUtil.strToMD5(
                                "SECRET_SALT_PLACEHOLDER" + docId)
                                .toLowerCase());
                return params;
            }
        });
    }

    /**
     * Finishes only the indicator of the gesture that started the request, and clears its flag so
     * a later response does not finish it again.
     */
    private void refreshCompleted() {
        if (isRefresh) {
            refresh_view.refreshFinish(0);
            isRefresh = false;
        }
        if (isLoadMore) {
            refresh_view.loadmoreFinish(0);
            isLoadMore = false;
        }
    }

    /**
     * Keeps a floating copy of the tab bar over the list. It stays hidden while the header's own
     * tab row is still on screen and appears once that row scrolls above the top.
     */
    @Override
    public void onScrollChanged(int scrollY) {
        Log.i("info", "mPlaceholderView.getTop() = " + llContainerTitleInHeader.getTop());
        // This only runs once the list has at least one child laid out.
        if (lv.getChildAt(0) != null) {
            // When the header is the first visible item, the header tab row's top within the list
            // is the header's top plus the row's offset inside it.
            if (lv.getFirstVisiblePosition() == 0) {
                // Example: header top -300 with the row at 250 gives -50, so the row has scrolled
                // off and the floating bar shows. Header top -100 gives 150, so the floating bar
                // is hidden.
                if (llContainerTitleInHeader.getTop() + lv.getChildAt(0).getTop() > 0) {
                    // 隐藏
                    llContainerTitle.setVisibility(View.GONE);
                } else {
                    // 显示
                    llContainerTitle.setVisibility(View.VISIBLE);
                }
            } else {
                // 显示
                llContainerTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pull-down is handled according to the current tab. When no tab is set yet, nothing is
     * requested.
     */
    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        isRefresh = true;
        switch (currentShowType) {
            // The services tab reloads the whole doctor record without a dialog. This also
            // rebuilds the list and reselects the remembered tab.
            case TYPE_DOCTOR_SERVICE:

                getDoctorDetails(false);

                break;
            case TYPE_DOCTOR_SATISFACTION_OF_PATIENTS:
                // The paged tabs clear their rows and counters, then fetch page 1 again without a
                // progress dialog.
                clearListViewData();
                getDoctorSatisfactionOfPatients(false);
                break;
            case TYPE_DOCTOR_CONSULT_RECORD:
                clearListViewData();
                getDoctorConsultRecord(false);
                break;
            default:
                break;
        }
    }

    /**
     * Pull-up fetches the next page of the current paged tab. currentPage is advanced inside the
     * fetch methods.
     */
    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        isLoadMore = true;
        switch (currentShowType) {
            case TYPE_DOCTOR_SATISFACTION_OF_PATIENTS:
                getDoctorSatisfactionOfPatients(false);
                break;
            case TYPE_DOCTOR_CONSULT_RECORD:
                getDoctorConsultRecord(false);
                break;
            // The services tab has no further pages, and pull-up is kept disabled there.
            case TYPE_DOCTOR_SERVICE:

                break;
            default:
                break;
        }
    }
}
