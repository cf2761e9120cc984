/*
 * Lists medicines matching the name passed as "name_medicine", 20 per page, with pull-to-refresh
 * and loading when the bottom is reached. onCreate finds the views, binds the adapter to
 * consultList, wires the listeners and requests page 1. curLoadPage is shared between the
 * listeners and the request: refresh sets it to 1, load-more increments it, and a failed response
 * steps it back. Each response updates totalCount and numLoaded, which decide whether the list
 * offers more pages. Tapping an item opens MedicineWebView on a drug detail page built from the
 * item's "medi_ids".
 */
package com.jalriza.healthtree.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.RelvantMedicineAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMedicineActivity extends BaseActivity {
    private RelvantMedicineAdapter adapter;
    private XListView lv;
    private CNavigationBar title;
    private ArrayList<HashMap<String, Object>> consultList;

    private String medicineName;

    /**
     * numLoaded is the size of consultList after merging, and totalCount is the server's "total".
     * While numLoaded is below totalCount the list keeps offering more pages.
     */
    private int numLoaded=0;
    private int totalCount=0;
    private RelativeLayout emptyView;
    private int curLoadPage=1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_medicine);
        medicineName=getIntent().getStringExtra("name_medicine");
        findViews();
        initData();
        addLis();
        // Only this initial load passes true to raiseRequest; refresh and load-more pass false.
        upData(true);
    }

    private void initData() {
        consultList=new ArrayList<>();
        lv.setPullRefreshEnable(true);
        lv.setAutoLoadOnBottom(true);
        adapter=new RelvantMedicineAdapter(consultList,ChatMedicineActivity.this);
        lv.setAdapter(adapter);
    }

    private void findViews() {
        title=(CNavigationBar)findViewById(R.id.cnb_titlebar);
        lv=(XListView)findViewById(R.id.lvRelevant);
        emptyView=(RelativeLayout)findViewById(R.id.rl_empty);
    }

    private void addLis() {
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> rel= (HashMap<String, Object>) parent.getItemAtPosition(position);
                // Placed into the ids query as given; for example, "12,34" yields
                // ...index.html?ids=12,34.
                String ids = (String) rel.get("medi_ids");
                Intent intent=new Intent(ChatMedicineActivity.this,MedicineWebView.class);
                HashMap<String,String> data=new HashMap<>();
                String url=String.format("http://api.drug-info.example:8081/ykhhtml/druginfo/index.html?ids=%s",ids);
                data.put("url",url);
                data.put("title","药品详情");
                // MedicineWebView receives a HashMap extra holding "url" and "title".
                intent.putExtra("data",data);
                startActivity(intent);
            }
        });
        lv.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 1 makes onResponse clear consultList before adding the new
                // rows.
                curLoadPage=1;
                upData(false);
            }
            @Override
            public void onLoadMore() {
                curLoadPage++;
                upData(false);
            }
        });
    }

    private void upData(Boolean isFirst) {
        requestFactory.raiseRequest(isFirst, new BaseHttpTask() {
            @Override
            public void onResponse(Object shs) {
                if (shs instanceof ShsResult) {
                    ShsResult result=(ShsResult)shs;
                    if (result.getData() instanceof HashMap) {
                        HashMap<String, Object> map=(HashMap<String, Object>)result.getData();
                        // The payload in getData() carries its own "ret", a string "total" and a
                        // "list" of row maps.
                        if ((Boolean)map.get("ret")) {
                            String count=(String)map.get("total");
                            // A missing, empty or non-numeric total leaves totalCount at its
                            // previous value, which starts at 0.
                            if (!TextUtils.isEmpty(count)) {
                                try {
                                    totalCount= Integer.parseInt(count);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // With a total of 0, the empty view is attached to the list.
                            if (totalCount==0)
                            {
                                lv.setEmptyView(emptyView);
                            }
                            Object obj= map.get("list");
                            if (obj instanceof List) {
                                ArrayList<HashMap<String,Object>> list=(ArrayList<HashMap<String,Object>>)obj;
                                if (curLoadPage==1) {
                                    consultList.clear();
                                }
                                consultList.addAll(list);
                                MethodUtils.removeRepeat(consultList,null);
                                // Counted after removeRepeat has run on the merged list. Example:
                                // with total "45" and pages of 20, 20 and 5 rows, page 2 gives 40
                                // < 45 so more is offered, and page 3 gives 45 so it stops.
                                numLoaded=consultList.size();
                                adapter.notifyDataSetChanged();
                                onLoadCompleted();
                                if (numLoaded<totalCount) {
                                    lv.setHasMore(true);
                                } else {
                                    lv.setHasMore(false);
                                }
                                return;
                            }
                        }
                    }
                }
                // Any response that did not return above ends here. A failed load-more steps
                // curLoadPage back so the same page is retried, while page 1 stays at 1.
                onLoadCompleted();
                if (curLoadPage>1) {
                    curLoadPage--;
                }
            }
            @Override
            public String getUrl() {
                return "http://api.drug-info.example:8081/ykh_api/medicine/listForDoctorTree";
            }

            @Override
            public Map<String, ? extends Object> getParam() {
                HashMap<String,String> map=new HashMap<>();
                // The page size is fixed at "20". page and keyword are read from the activity's
                // state when getParam runs.
                map.put("count","20");
                map.put("page",curLoadPage+"");
                map.put("keyword",medicineName);
                return map;
            }
        });
    }


    /**
     * Stops both the refresh and the load-more indicators, whichever one started the request.
     */
    private void onLoadCompleted() {
        lv.stopRefresh();
        lv.stopLoadMore();
    }
}
