/*
 * Shows drugs related to a conversation as a paged list and opens a drug detail web page for a
 * tapped row. Nothing loads at view creation. Each time the fragment becomes visible,
 * getMedicineKey asks the service for a keyword using the tid and typeMedicine arguments. An empty
 * keyword shows the empty view; otherwise loadData fetches page 1 with that keyword, and pull-down
 * and bottom scrolling later request page 1 again or the next page. Each page response updates
 * totalCount, replaces or appends rows in consultList, which the adapter displays, and sets
 * whether more pages remain.
 */
package com.jalriza.healthtree.view.fragment.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.data.StatisticsManager;
import com.jalriza.healthtree.adapter.RelvantMedicineAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.view.MedicineWebView;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相关药品
 */
public class RelvantMedicineFragment extends Fragment{

    private XListView lv;

    /**
     * Shared with the adapter created in onCreateView, so responses change it in place and then
     * notify the adapter.
     */
    private ArrayList<HashMap<String,Object>> consultList;
    private RelvantMedicineAdapter adapter;

    private String tid,type;
    RequestFactory requestFactory;

    /**
     * Rows held after the last response, compared with totalCount to decide whether loading more
     * is allowed.
     */
    private int numLoaded = 0;
    /**
     * Taken from the total entry of a response; it keeps its earlier value when that entry is
     * missing or not numeric.
     */
    private int totalCount = 0;
    /**
     * Page number counting from 1. It is bumped before a load-more and stepped back when that load
     * fails.
     */
    private int curLoadPage = 1;

    private RelativeLayout emptyView;

    //关键字
    private String keyWord = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        requestFactory = new RequestFactory(activity);
        // getArguments must be non-null. The typeMedicine argument, not a type key, supplies the
        // type sent with the keyword request.
        Bundle bundle = getArguments();
        tid = bundle.getString("tid");
        type = bundle.getString("typeMedicine");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_relvant_medicine,null);
        lv = (XListView) view.findViewById(R.id.lvRelevant);
        emptyView = (RelativeLayout) view.findViewById(R.id.rl_empty);

        consultList = new ArrayList<>();

        lv.setPullRefreshEnable(true);
        lv.setAutoLoadOnBottom(true);

        adapter = new RelvantMedicineAdapter(consultList,getActivity());
        lv.setAdapter(adapter);

        // No data request happens here; loading starts only from setUserVisibleHint through
        // getMedicineKey.
        addLis();
        return view ;
    }

    /**
     * 监听
     */
    private void addLis() {
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                HashMap<String,Object> map = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
                // medi_ids is cast to String and used both for the statistics call and as the ids
                // query value of the detail page.
                String ids = (String) map.get("medi_ids");
                StatisticsManager.statistics(getActivity(), StatisticsManager.POINT_YYJY_DIANJIYAOPIN, ids);
                Intent intent = new Intent(getActivity(), MedicineWebView.class);
                HashMap<String,String> params = new HashMap<>();
                // The page address and title reach MedicineWebView together in one map under the
                // data extra.
                String url = String.format("http://api.drug-data.example:8081/ykhhtml/druginfo/index.html?ids=%s", ids);

                params.put("url",url);
                params.put("title","药品详情");
                intent.putExtra("data",params);
                startActivity(intent);
            }
        });

        lv.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                curLoadPage = 1;
                loadData(curLoadPage, true);
            }

            @Override
            public void onLoadMore() {
                // Asks for the page after the current one, e.g. 3 after 2; the request reads
                // curLoadPage, which already holds that new value.
                loadData(++curLoadPage, false);
            }
        });
    }

    /**
     * 重载方法
     * @param pageNum
     * @param refresh
     */
    private void loadData(int pageNum, boolean refresh) {
        loadData(pageNum, refresh, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time visibility is gained, the keyword is fetched again and, if one comes back, the
        // list is reloaded from page 1.
        if (isVisibleToUser){
            getMedicineKey();
        }
    }

    private void getMedicineKey(){
        requestFactory.raiseRequest(getActivity(), new BaseHttpTask() {
            @Override
            public void onResponse(Object shs) {
                if (shs instanceof ShsResult){
                    ShsResult r = (ShsResult) shs ;
                    // keyWord keeps its earlier value when the data is not a map. A map without
                    // keyWord sets it to null, which TextUtils.isEmpty treats as empty.
                    if (r.getData() instanceof Map){
                        HashMap<String,String> map = (HashMap<String, String>) r.getData();
                        keyWord = map.get("keyWord");
                    }
                    if (TextUtils.isEmpty(keyWord)){
                        // setEmptyView lets the list show emptyView itself while the adapter has
                        // no rows.
                        lv.setEmptyView(emptyView);
                    }else {
                        curLoadPage = 1;
                        loadData(curLoadPage, true, true);
                    }
                }
            }

            @Override
            public String getUrl() {
                return "http://api.patient-service.example/healthtree-patient/chat/get/keyword.json";
            }

            @Override
            public Map<String, ?> getParam() {
                HashMap<String,String> map = new HashMap<>();
                map.put("tId",tid);
                map.put("type",type);
                return map;
            }
        });
    }

    private void loadData(final int pageNum, final boolean refresh, final boolean theFirstTime){
        requestFactory.raiseRequest(true, new BaseHttpTask() {
            @Override
            public Map<String, ?> getParam() {
                Map<String,String> map = new HashMap<>();
                // The page is sent as a parameter together with a fixed count of 20 and the
                // keyword from getMedicineKey.
                map.put("count","20");
                map.put("page",String.valueOf(curLoadPage));
                map.put("keyword",keyWord);
                return map;
            }

            @Override
            public String getUrl() {
                return "http://api.drug-data.example:8081/ykh_api/medicine/listForDoctorTree";
            }

            @Override
            public void onResponse(Object shs) {
                // Stopped first so the spinners end on every outcome, including a failed or
                // malformed response.
                onLoadCompleted();
                if (shs instanceof ShsResult){
                    ShsResult result = (ShsResult) shs ;
                    if (result.getData() instanceof HashMap){
                        HashMap<String,Object> map = (HashMap<String, Object>) result.getData();
                        // Success comes from the ret entry in the data map, and a missing or
                        // non-Boolean value counts as failure.
                        boolean ret = Boolean.TRUE.equals(map.get("ret"));
                        if (ret){
                            String count = (String) map.get("total");
                            if (!TextUtils.isEmpty(count)){
                                try {
                                    totalCount = Integer.parseInt(count);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Only a zero total sets the empty view; rows from the response are
                            // still added below.
                            if (totalCount == 0){
                                lv.setEmptyView(emptyView);
                            }
                            Object obj = map.get("list");
                            if (obj instanceof List){
                                ArrayList<HashMap<String,Object>> list = (ArrayList<HashMap<String, Object>>) obj;
                                // A refresh clears the rows before appending, while a load-more
                                // keeps them and appends the new page.
                                if (refresh){
                                    numLoaded = 0;
                                    consultList.clear();
                                }
                                consultList.addAll(list);
                                MethodUtils.removeRepeat(consultList, null);
                                // The size is counted after removeRepeat, so numLoaded is the size
                                // of the list as it stands after that call.
                                numLoaded = consultList.size();
                                adapter.notifyDataSetChanged();
                                onLoadCompleted();

                                // With a total of 30 and pages of 20, page 1 leaves 20 < 30 so
                                // more is allowed, and page 2 brings 30 and stops further loading.
                                if (numLoaded < totalCount){
                                    lv.setHasMore(true);
                                }else {
                                    lv.setHasMore(false);
                                }
                                return;
                            }
                        }
                    }
                }
                // A failed load-more returns curLoadPage to the last page loaded, so the next
                // scroll asks for the same page again.
                if (!refresh){
                    curLoadPage--;
                }
            }
        });
    }

    /**
     * 加载完毕
     */
    private void onLoadCompleted() {
        // Ends both loading indicators, whichever one started the request.
        lv.stopRefresh();
        lv.stopLoadMore();
    }
}
