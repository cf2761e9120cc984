/*
 * Shows a paged list of similar questions for one problem and opens a chat screen for a tapped
 * row. Arguments read in onAttach pick one of two similar-list endpoints, and loadData fetches
 * pages of 20 into consultList, which is the list the adapter displays. Page 1 is requested with
 * refresh set whenever the fragment is visible and its view exists, either at view creation or on
 * a later visibility change. Pulling down reloads page 1 and reaching the bottom requests the next
 * page. Each response updates totalCount, the empty view and whether more pages remain.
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
import com.jalriza.healthtree.adapter.RelvantIssueAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.view.ChatActivity;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相似问题
 */
public class RelvantIssueFragment extends Fragment{

    private XListView lv;
    /**
     * When true, requests use problemId and the problemSource parameter; otherwise they use tid
     * and pType. It is read from the chat_key argument and is false if that argument is absent.
     */
    private Boolean mark = false;

    /**
     * This is the same list instance the adapter was built with, so responses clear and append to
     * it in place and notifyDataSetChanged is enough to redraw.
     */
    private ArrayList<HashMap<String,Object>> consultList;
    private RelvantIssueAdapter adapter;

    private String type,problemId,tid;
    RequestFactory requestFactory;

    /**
     * Row count after the last response, compared with totalCount to decide whether more pages
     * exist.
     */
    private int numLoaded = 0;
    /**
     * Total reported by the server; it keeps the previous response's value when the count entry is
     * missing or not numeric.
     */
    private int totalCount = 0;
    /**
     * Page currently loaded, counting from 1. Load-more increments it before the request, and a
     * failed load-more steps it back.
     */
    private int curLoadPage = 1;

    private RelativeLayout emptyView ;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        requestFactory = new RequestFactory(activity);
        // getArguments must not be null here, because the string keys and chat_key are read
        // straight from it.
        Bundle bundle = getArguments();
        problemId = bundle.getString("problemId");
        tid = bundle.getString("tid");
        type = bundle.getString("type");
        mark = bundle.getBoolean("chat_key",false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_relvant_issue,null);
        lv = (XListView) view.findViewById(R.id.lvRelevant);

        emptyView = (RelativeLayout) view.findViewById(R.id.rl_empty);

        consultList = new ArrayList<>();
        adapter = new RelvantIssueAdapter(consultList,getActivity());

        lv.setPullRefreshEnable(true);
        lv.setAutoLoadOnBottom(true);

        lv.setAdapter(adapter);
        addLis();
        // Covers the case where the fragment is already visible when its view is built, since
        // setUserVisibleHint skipped the load while lv was still null.
        if (getUserVisibleHint()){
            curLoadPage = 1;
            loadData(curLoadPage,true,true);
        }
        return view ;
    }

    /**
     * 监听
     */
    private void addLis() {

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View arg1, int index, long arg3) {
                Intent intent = new Intent(getActivity(),ChatActivity.class);
                // Each row is a map taken from the server list; its pId and type are cast to
                // String and forwarded to the chat screen.
                HashMap<String,Object> map = (HashMap<String, Object>) adapterView.getItemAtPosition(index);
                intent.putExtra("pid",(String)map.get("pId"));
                intent.putExtra("type",(String)map.get("type"));
                intent.putExtra("second_in_chat",true);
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
                // Pre-increment so the request asks for the next page, e.g. 2 after page 1. The
                // response handler decrements it again on failure, so a retry asks for the same
                // page.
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
        // The lv check skips calls made before onCreateView. Each time the tab becomes visible
        // again, the list is reloaded from page 1.
        if (isVisibleToUser && lv != null){
            curLoadPage = 1;
            loadData(curLoadPage,true,true);
        }
    }

    /**
     * Sends one page request whose anonymous task supplies the parameters and URL and writes its
     * results into the fields the listeners read.
     */
    private void loadData(final int pageNum, final boolean refresh, final boolean theFirstTime){
        requestFactory.raiseRequest(true, new BaseHttpTask() {
            @Override
            public Map<String, ?> getParam() {
                Map<String,String> map = new HashMap<>();
                if(mark){
                    map.put("problemSource",type);
                }else{
                    map.put("pType",type);
                }
                return map;
            }

            @Override
            public String getUrl() {

                // The page number and the fixed page size of 20 go into the path, not into the
                // parameters from getParam.
                return mark ?
                        String.format("http://api.patient-service.example/healthtree-patient/problem/quality/similar/list/%s/%s/%s.json", problemId, String.valueOf(pageNum), String.valueOf(20)) :
                        String.format("http://api.patient-service.example/healthtree-patient/problem/similar/list/%s/%s/%s.json", tid, String.valueOf(pageNum), String.valueOf(20));
            }

            @Override
            public void onResponse(Object shs) {
                if (shs instanceof ShsResult){
                    ShsResult ret = (ShsResult) shs;
                    if (ret.isRet() && ret.getData() instanceof Map){
                        HashMap<String,Object> map = (HashMap<String, Object>) ret.getData();
                        String count = (String) map.get("count");
                        if (!TextUtils.isEmpty(count)){
                            try {
                                totalCount = Integer.parseInt(count);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Visibility is switched by hand from totalCount, so a total of 0 hides
                        // the list even if rows were returned.
                        if (totalCount == 0){
                            emptyView.setVisibility(View.VISIBLE);
                            lv.setVisibility(View.GONE);
                        }else {
                            lv.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                        Object obj = map.get("list");
                        if (obj instanceof List){
                            ArrayList<HashMap<String,Object>> list = (ArrayList<HashMap<String, Object>>) obj;
                            // A refresh replaces the shown rows, while a load-more appends the new
                            // page to them.
                            if (refresh){
                                numLoaded = 0;
                                consultList.clear();
                            }
                            consultList.addAll(list);
                            MethodUtils.removeRepeat(consultList, null);
                            // The size is counted after removeRepeat, so numLoaded matches the
                            // list as it stands after that call.
                            numLoaded = consultList.size();
                            adapter.notifyDataSetChanged();
                            onLoadCompleted();

                            // With a total of 45 and pages of 20, page 1 gives 20 < 45 so more is
                            // allowed, page 2 gives 40 so more is allowed, and page 3 gives 45 so
                            // loading stops.
                            if (numLoaded < totalCount){
                                lv.setHasMore(true);
                            }else {
                                lv.setHasMore(false);
                            }
                            return;
                        }
                    }
                }
                // Reached when the result failed or carried no list. The spinners are stopped, and
                // a failed load-more gives back its page number.
                onLoadCompleted();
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
        // Ends both the pull-down and bottom loading indicators, whichever one started the
        // request.
        lv.stopRefresh();
        lv.stopLoadMore();
    }
}
