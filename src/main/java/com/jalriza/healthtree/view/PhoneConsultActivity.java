/*
 * Shows the patient's phone consultation bookings as a paged, status-filtered list and opens a
 * detail screen for a tapped row. loadData requests one page of 20 rows for the current status
 * filter and either appends rows to the shared data list or replaces them after clearing it.
 * updateView then switches between an empty placeholder and the list, and builds the list only
 * when the first non-empty result arrives. Pulling up loads the next page while the server's total
 * count is larger than the rows already requested. The title-bar action opens a status picker that
 * resets to page 1, and a successful return from the detail screen reloads page 1 with the same
 * filter.
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DateUtils;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.velnovex.demotime.WindowHelper;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.CircleImageView;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhoneConsultActivity extends BaseActivity {
    
    /**
     * Request code checked in onActivityResult to recognise a return from the detail screen.
     */
    private static  final int REQUESTCODE_INFO = 1000;
    private LinearLayout phoneLin;
    private XListView xListView;
    private BaseAdapter adapter;
    private CNavigationBar bar;
    private LayoutInflater inflater;
    private PopupWindow popup;
    /**
     * Rows of the list, shared by reference with PhoneAdapter, so loadData's clear and addAll show
     * up on the next notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
    /**
     * Total rows reported by the server in the last successful page response; onLoadMore compares
     * it with pageNum times 20.
     */
    private int count = 0 ;
    /**
     * 1-based page most recently requested; it is advanced before a load-more request and reset to
     * 1 whenever the list is reloaded from scratch.
     */
    private int pageNum = 1;
    /**
     * Maps a status code string to its display label and is filled by initData; being static and
     * public, it is shared by every instance and used both for the picker entries and to label
     * each row's tcStatus.
     */
    public static HashMap<String, String> statusMap = new HashMap<String, String>();
    /**
     * Label of the current status filter, sent again with every later page and with reloads.
     */
    private String statusStr = "全部";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_consult);
        // statusMap must be filled before loadData runs, because the request's getParam looks the
        // status label up in it.
        initData();
        bar = (CNavigationBar) findViewById(R.id.cnb_titlebar);
        bar.setOnItemclickListner(3, 2, new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showBottomPopup();
            }
        });
        bar.setCenterText("电话预约");
        // inflater and phoneLin are set before the first request, since its response can reach
        // updateView, initListView and PhoneAdapter.getView, which use both.
        inflater = this.getLayoutInflater();
        phoneLin = (LinearLayout)this.findViewById(R.id.phone_consult_data);
        loadData(pageNum,"全部",false);
    }
    
    /**
     * Builds the pull-to-refresh list when the first data arrives, wires paging and row taps, and
     * adds the list to phoneLin with weight 1 so it fills the remaining height between the side
     * margins.
     */
    private void initListView(){
        xListView = new XListView(this);
        adapter = new PhoneAdapter(data);
        xListView.setAdapter(adapter);
        xListView.setDivider(new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.patients_item_divider_background)));
        xListView.setDividerHeight((int)getResources().getDimension(R.dimen.xlistview_DividerHeight));
        xListView.setPullLoadEnable(true);
        xListView.setPullRefreshEnable(true);
        xListView.setXListViewListener(new XListView.IXListViewListener(){

            @Override
            public void onRefresh() {
                // Pulling down only ends the refresh animation; it does not reload any data.
                LogUtils.showLog("onRefresh");
                xListView.stopRefresh();
            }

            @Override
            public void onLoadMore() {
                LogUtils.showLog("onLoadMore");
                // Worked example: with count 45, pageNum 2 gives 45 > 40, so page 3 is requested;
                // at pageNum 3, 45 > 60 fails and the footer reports that all data is loaded.
                // Because of the pre-increment, loadData rolls the page back if the request fails.
                if(count>pageNum*20){
                    loadData(++pageNum,statusStr,false);
                }else{
                    xListView.stopLoadMore();
                    xListView.setFootHintText("所有数据加载完成");
                }
            }
            
        });
        
        xListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // The row map passed on includes the time key that PhoneAdapter.getView stored
                // while drawing the row.
                Object ob = arg0.getItemAtPosition(arg2);
                if(ob!=null){
                    loadInfo((HashMap<String, String>) ob);
                }
            }
            
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        lp.setMargins((int)this.getResources().getDimensionPixelSize(R.dimen.base_left), 0, (int)this.getResources().getDimensionPixelSize(R.dimen.base_right),0);
        phoneLin.addView(xListView, lp);
    }
    /**
     * 加载
     */
    public void loadInfo(final HashMap<String, String> info){
        final String id = MethodUtils.getValueFormMap(info, "tcId", "").trim();
        if(!"".equals(id)){

            // Fetches the consultation detail by id. On success the row's own fields are copied
            // over the detail map, so row values win on equal keys, and the merged map goes to
            // PhoneConsultInfoActivity, whose RESULT_OK triggers a reload in onActivityResult.
            requestFactory.raiseRequest(this, new BaseHttpTask() {
                @Override
                public void onResponse(Object result) {
                    ShsResult shsResult= (ShsResult)result;
                    HashMap<String, String> data = null;
                    if(shsResult.getData()!=null){
                        data = (HashMap<String, String>)shsResult.getData();
                        data.putAll(info);
                        Intent intent = new Intent(PhoneConsultActivity.this, PhoneConsultInfoActivity.class);
                        intent.putExtra("data", data);
                        startActivityForResult(intent, REQUESTCODE_INFO);
                    }
                }
                
                @Override
                public int getHttpId() {
                    return 24;
                }
                
                @Override
                public String getUrl() {
                    return String.format("https://api.healthapp.example/healthtree-patient/telecounsel/get/detail/%s.json", id);
                }
            });
        }
    }
    
    /**
     * Requests page pageNum, with a page size of 20, filtered by the status label; isClear
     * replaces the rows instead of appending them. The parameters are final copies, so the
     * callback can compare the page it requested with the field of the same name to detect a newer
     * request.
     */
    public void loadData(final int pageNum,final String status,final boolean isClear){
        requestFactory.raiseRequest(new BaseHttpTask() {
            @Override
            public void onResponse(Object result) {
                ShsResult shsResult= (ShsResult)result;
                if(shsResult.isRet()&&shsResult.getData() instanceof Map){
                    HashMap<String, Object> map = (HashMap<String, Object>)shsResult.getData();
                    // count is parsed from its string form, so Integer.valueOf needs a numeric
                    // value here.
                    count = Integer.valueOf(""+map.get("count"));
                    
                    // Rows are cleared only inside a successful response, so a failed reload keeps
                    // the old rows on screen.
                    if(isClear){//是否刷新
                        data.clear();
                    }
                    Object ob = map.get("list");
                    // When list is absent or not a List, no rows are added, but the view is still
                    // refreshed.
                    if(ob instanceof List<?>){
                        data.addAll((List<HashMap<String, String>>)ob);
                    }
                    updateView();
                }else if(xListView!=null){
                    xListView.stopLoadMore();
                    // Rolls back the pre-increment from onLoadMore so the next pull retries the
                    // same page; for example, a failed page 3 sets pageNum back to 2. The rollback
                    // is skipped when a newer request has already changed pageNum.
                    if(!isClear && pageNum > 1 && PhoneConsultActivity.this.pageNum == pageNum){
                        PhoneConsultActivity.this.pageNum = pageNum - 1;
                    }
                }
            }
            
            @Override
            public int getHttpId() {
                return 23;
            }
            
            @Override
            public String getUrl() {
                return String.format(ConstantsValue.TELECOUNSEL, pageNum, 20);
            }
            
            @Override
            public Map<String, ? extends Object> getParam() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                // The filter label and statusMap are passed to MethodUtils.getStatusId to build
                // the status parameter.
                params.put("status",MethodUtils.getStatusId(statusMap,status));
                return params;
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUESTCODE_INFO && resultCode == RESULT_OK){
            // After the detail screen reports a change, the list is rebuilt from page 1 under the
            // current filter.
            loadData(pageNum=1,statusStr,true);
        }
    }
    
    /**
     * Shows the placeholder when data is empty; otherwise makes sure the list exists, shows it and
     * redraws it.
     */
    public void updateView(){
        if(data.size()<=0){
            //没有数据
            View view = findViewById(R.id.custom_nodata_layout);
            view.setVisibility(View.VISIBLE);
            if(xListView!=null){
                xListView.setVisibility(View.GONE);
            }
        }else{
            View view = findViewById(R.id.custom_nodata_layout);
            view.setVisibility(View.GONE);
            if(xListView==null){
                this.initListView();
            }
            xListView.setVisibility(View.VISIBLE);
            //有数据显示列表
            if(xListView==null){
                this.initListView();
            }
            adapter.notifyDataSetChanged();
            xListView.stopLoadMore();
            xListView.setFootHintText("加载完成");
        }
    }
    
    private void showBottomPopup(){
        // One picker row per label in statusMap, in HashMap iteration order rather than in order
        // of status code.
        List<HashMap<String, String>> values = new ArrayList<HashMap<String,String>>();
        Collection<String> statusCollections = statusMap.values();
        Iterator<String> it = statusCollections.iterator();
        HashMap<String, String> value;
        while(it.hasNext()){
            value = new HashMap<String, String>();
            value.put("name", it.next());
            values.add(value);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, values,R.layout.phone_consult_item,new String[]{"name"},new int[]{R.id.checked_textview});
        ListView bottomView = new ListView(this);
        bottomView.setAdapter(adapter);
        bottomView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        bottomView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // Choosing a label closes the picker and reloads page 1 with that label, clearing
                // the old rows.
                popup.dismiss();
                Object ob = arg0.getItemAtPosition(arg2);
                if(ob instanceof Map){
                    String value = "" + ((Map)ob).get("name");
                    statusStr = value.trim();
                    loadData(pageNum = 1,statusStr,true);
                    
                }
            }});
        
        // The picker is 20 pixels narrower than the window and as tall as getListViewTrueHeight
        // measures for the list.
        int w = WindowHelper.getInstance(this).getWindowWidth() - 20;
        popup = DialogUtils.showPopupDialog(this, bottomView, w,getListViewTrueHeight(bottomView), false,true );
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setFocusable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener(){

            @Override
            public void onDismiss() {
                setAlpha(1f);
            }});
        // The window is dimmed to half opacity while the picker is open; the dismiss listener
        // restores full opacity however the picker closes.
        setAlpha(0.5f);
        popup.showAtLocation((View) findViewById(R.id.phone_consult_bottom), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,10);
    }
    public void setAlpha(float value){
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = value;
        getWindow().setAttributes(lp);
    }
    
    /**
     * View holder that caches a row's child views; it is stored as the row view's tag so recycled
     * views skip findViewById.
     */
    final class HoldView{
        CircleImageView image;
        TextView title_name;
        TextView title_status;
        TextView title_time;
        TextView status;
        TextView bottom_ts;
        HashMap<String, Object> data;
    }

    /**
     * Adapter over the activity's data list; it reads rows by position and does not copy them.
     */
    class PhoneAdapter extends BaseAdapter{

        private List<HashMap<String, String>> data;
        public PhoneAdapter(List<HashMap<String, String>> data){
            this.data = data;
        }
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int arg0) {
            return data.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            HoldView holdView = null;
            // A new row view is inflated and its holder built only when no recycled view is
            // supplied.
            if(arg1 == null){
               holdView = new HoldView();
               arg1 = inflater.inflate(R.layout.custom_msg_list_item, null);
               holdView.image = (CircleImageView) arg1.findViewById(R.id.layout_image);
               holdView.title_name = (TextView) arg1.findViewById(R.id.title_start_view1);
               holdView.title_status = (TextView) arg1.findViewById(R.id.title_end_view4);
               holdView.title_time = (TextView) arg1.findViewById(R.id.center_start_view1);
               holdView.status = (TextView) arg1.findViewById(R.id.center_end_view4);
               holdView.bottom_ts = (TextView) arg1.findViewById(R.id.bottom_start_view1);
               arg1.setTag(holdView);
            }else{
               holdView = (HoldView)arg1.getTag();
            }
            HashMap<String, String> row = data.get(arg0);
            holdView.title_name.setText(new StringBuilder().append(row.get("tcDoctorName")).toString());
            holdView.title_status.setText(new StringBuilder().append(row.get("tcDoctorDepartmentDetail")).toString());
            
            // tcStatus is turned into a string and looked up in statusMap; a missing tcStatus
            // becomes the text null, which has no label.
            holdView.status.setText(statusMap.get(new StringBuilder().append(row.get("tcStatus")).toString()));
            holdView.bottom_ts.setText(statusMap.get(new StringBuilder().append(row.get("tcStatus")).toString()));
            
            
            // Joins tcDate and tcStartTime with a space and stores the result in the row as time,
            // which the detail screen later shows and checks; DateUtils formats it with the
            // pattern yyyy-MM-dd HH:mm.
            String time = new StringBuilder(String.valueOf(MethodUtils.getValueFormMap(row, "tcDate", ""))).append(" ").append(MethodUtils.getValueFormMap(row, "tcStartTime", "")).toString();
            row.put("time",time);
            holdView.title_time.setText(DateUtils.getDateTsStr(time,"yyyy-MM-dd HH:mm"));
            //加载图片
            ImageUtils.loadImage(new StringBuilder().append(row.get("tcDoctorPortrait")).toString(), holdView.image);
            
            arg1.setTag(holdView);
            return arg1;
        }
        
    }
    
    /**
     * Labels for status codes -1 to 5, where -1 is the all filter; putting the same keys again on
     * each onCreate leaves the static map unchanged.
     */
    private void initData(){
        statusMap.put("-1","全部");
        statusMap.put("0","等待医生确认");
        statusMap.put("1","待通话");
        statusMap.put("2","医生取消通话");
        statusMap.put("3","我已取消");
        statusMap.put("4","已结束");
        statusMap.put("5","通话失败");
    }
}
