/*
 * Shows the questions the user has asked as a paged, pull-to-refresh list, and opens each one as a
 * group chat. loadMyQuiz advances the shared LoadRecord page counter and fetches that page. The
 * response appends the rows to dataMyQuestionsList, or replaces them for page 1, and MyQuizAdapter
 * renders that list. A long press deletes a question after confirmation and then reloads from page
 * 1. updateHistoryList and sortList copy local chat state (unread count, latest message) into a
 * row list and move unread rows, newest first, to the top.
 */
package com.jalriza.healthtree.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.service.RongYDataService;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.xlistview.XListView;

import io.rong.imkit.RongIM;
import io.rong.imkit.data.DBHelper;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.utils.RCDateUtils;
import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我提的问题界面
 */
public class MineQuizActivity extends BaseActivity {

    private XListView lvMyQuestionsList;// 我提的问题

    /**
     * Rows requested per page. updateHistoryList also uses it: a page shorter than this means
     * there is nothing more to load.
     */
    public static final int pageSize = 20;// 每页加载20条数据
    private MyQuizAdapter myQuestionsAdapter;// 我提的问题的适配器
    /**
     * Paging state shared by loadMyQuiz, its response handler and the refresh and delete handlers;
     * currentPage is the page last requested.
     */
    private LoadRecord myQuestionsLoadRecord;
    /**
     * Backing list handed to MyQuizAdapter. initData replaces it before the adapter is built, so
     * after that it must only be changed in place (clear/addAll) for the adapter to keep seeing
     * it.
     */
    private ArrayList<HashMap<String, Object>> dataMyQuestionsList = new ArrayList<HashMap<String, Object>>();// 我提的问题数据
    private BroadcastReceiverOfUnReadMsgCountChange unReadMsgCountChangeReceiver;
    private String userId;
    private ArrayList<UIConversation> historyList, historyGroupList;
    private HashMap<String, Object> toOtherData = new HashMap<String, Object>();
    /**
     * Holds the row of the question last tapped in the list.
     */
    public HashMap<String, Object> groupRawData = null;
    String myQuizfirstIDs = "";

    private static final String DEL_SUCCESS = "1";
    // 我的问题界面
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_quiz_layout);
        userId = getUserId_2();
        // Order matters: initData needs the list view found here, and the listeners read the
        // LoadRecord that initData creates.
        findViews();
        initData();
        addListeners();
    }

    private void initData() {
        myQuestionsLoadRecord = new LoadRecord();
        dataMyQuestionsList = new ArrayList<HashMap<String, Object>>();
        lvMyQuestionsList.setPullRefreshEnable(true);
        lvMyQuestionsList.setPullLoadEnable(true);

        myQuestionsAdapter = new MyQuizAdapter(dataMyQuestionsList);
        lvMyQuestionsList.setAdapter(myQuestionsAdapter);

        setUnReadMsgCountInTitle();// 1.设置未读消息数
        unReadMsgCountChangeReceiver = new BroadcastReceiverOfUnReadMsgCountChange();
        // First load: currentPage goes from 0 to 1, so the response replaces any rows instead of
        // appending.
        loadMyQuiz(true);
    }

    private void addListeners() {
        lvMyQuestionsList.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // Reset to 0 so that loadMyQuiz increments it to 1 and the response clears the
                // list before adding the fresh page.
                myQuestionsLoadRecord.currentPage = 0;
                loadMyQuiz(true);
            }

            @Override
            public void onLoadMore() {
                // Requests currentPage + 1; the rows are appended because the page is above 1.
                loadMyQuiz(false);
            }

        });
        lvMyQuestionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // getItemAtPosition goes through the list's adapter, so header rows are accounted
                // for when mapping index to a question.
                HashMap<String, Object> rawData = (HashMap<String, Object>) parent.getItemAtPosition(index);
                groupRawData = rawData;
                // The question's tId is also used as the group conversation id for the chat
                // screen.
                String gid = MethodUtils.getValueFormMap("tId", "", rawData);
                Intent intent = new Intent(MineQuizActivity.this, OnlineChatActivity.class);
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("FromType", "2");
                data.put("tId", gid);
                data.put("docInfoMap", rawData);
                intent.putExtra("data", data);
                intent.putExtra("docIdList", (String) rawData.get("doctorId"));
                intent.putExtra("isOnlineFrom", true);

                Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                        .appendPath("conversation").appendPath(RongIMClient.ConversationType.GROUP.getName().toLowerCase())
                        .appendQueryParameter("targetId", gid).appendQueryParameter("title", getString(R.string.free_consult)).build();
                intent.setData(uri);
                startActivity(intent);
            }
        });

        lvMyQuestionsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
                // Header and footer rows report a negative id, so only question rows offer
                // deletion.
                if (id >= 0) {
                    DialogUtils.showDialog(MineQuizActivity.this, getResources().getString(R.string.prompt),
                            getResources().getString(R.string.is_del_info), getResources().getString(R.string.confirm),
                            getResources().getString(R.string.cancle), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reset here so that the reload after a successful delete
                                    // fetches page 1 and replaces the list.
                                    myQuestionsLoadRecord.currentPage = 0;
                                    delItem(parent, position);
                                }
                            }, null);
                }

                return true;
            }

        });

    }

    private void delItem(final AdapterView<?> parent, final int position) {
        requestFactory.raiseRequest(true, true, new BaseHttpTask() {

            // 删除请求
            @Override
            public void onResponse(Object shs) {

                try {
                    ShsResult result = (ShsResult) shs;
                    if (result.isRet()) {
                        String data = (String) result.getData();
                        // The server reports success with the string "1" in data; any other value
                        // shows the failure toast. When isRet() is false, nothing is shown.
                        if (DEL_SUCCESS.equals(data)) {
                            toast(getResources().getString(R.string.del_success));
                            // Because currentPage was reset to 0 before the delete, this request
                            // goes to page 1 and clears the old rows.
                            loadMyQuiz(false);
                        } else {
                            toast(getResources().getString(R.string.del_failed));
                        }
                    }
                } catch (Exception e) {
                    // A data value that is not a String ends up here and is only logged.
                    e.printStackTrace();
                }

            }

            @Override
            public String getUrl() {
                return "http://api.service.example/healthtree-patient/del/problem.json";
            }

            @Override
            public Map<String, ? extends Object> getParam() {
                HashMap<String, String> params = new HashMap<String, String>();
                // The row is read when the parameters are built, so position must still point at
                // the same question at that moment.
                HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
                String tId = MethodUtils.getValueFormMap("tId", "", map);
                params.put("problemId", tId);
                return params;
            }
        });

    }

    /**
     * Opens the doctor detail screen, passing doctorId as docId.
     */
    private void getDoctorDetails(String doctorId) {
        Intent intent = new Intent(MineQuizActivity.this, DoctorDetailsActivity.class);
        intent.putExtra("docId", doctorId);
        startActivity(intent);
    }

    private void findViews() {
        lvMyQuestionsList = (XListView) findViewById(R.id.lvMyQuestionsList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setUnReadMsgCountInTitle() {
        try {
            // Adds the unread counts of private and group conversations; any failure from the IM
            // client is only logged.
            int unreadCount = RongIM.getInstance().getUnreadCount(RongIMClient.ConversationType.PRIVATE);
            unreadCount += RongIM.getInstance().getUnreadCount(RongIMClient.ConversationType.GROUP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateUnReadMsgCount() {
        setUnReadMsgCountInTitle();
    };

    // 未读消息数变化的广播接收器
    class BroadcastReceiverOfUnReadMsgCountChange extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void loadMyQuiz(boolean isFirst) {
        // Advance before the request so that getUrl and onResponse see the page being fetched; for
        // example, 0 becomes 1 on refresh and 3 becomes 4 on load more.
        myQuestionsLoadRecord.currentPage++;
        requestFactory.raiseRequest(false, new BaseHttpTask() {

            @Override
            public boolean isCache() {
                return false;
            }

            @Override
            public void onResponse(Object shs) {
                ShsResult result = (ShsResult) shs;
                if (result.isRet()) {
                    Object ob = result.getData();// 获取返回的数据
                    if (ob != null && (ob instanceof ArrayList)) {
                        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) ob;
                        // This endpoint gives no total, so the count never stops paging here.
                        myQuestionsLoadRecord.totalCount = Integer.MAX_VALUE;
                        // Page 1 means a refresh or reload, so existing rows are dropped before
                        // the new page is added.
                        if (myQuestionsLoadRecord.currentPage <= 1) {// 刷新
                            dataMyQuestionsList.clear();
                        }
                        dataMyQuestionsList.addAll(list);

                        // The empty-state view is attached only after a response leaves the list
                        // with no rows.
                        if (dataMyQuestionsList.size() == 0) {
                            lvMyQuestionsList.setEmptyView(findViewById(R.id.llNoMyQues));
                        }
                        myQuestionsAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Undo the increment so that the next load more retries the same page.
                    myQuestionsLoadRecord.currentPage--;
                }
                lvMyQuestionsList.loadCompleted();
            }

            @Override
            public String getUrl() {
                // The path ends in page/size, e.g. list/2/20.json for the second page.
                return String.format("http://api.service.example/healthtree-patient/problem/get/list/%s/%s.json",
                        myQuestionsLoadRecord.currentPage, pageSize);
            }
        });
        // Called right after raising the request, not from the response handler.
        lvMyQuestionsList.stopLoadMore();
    }

    /**
     * Returns the comma-joined target ids of conversations that have unread messages. Type 1 reads
     * private conversations and type 2 group ones; any other type, or a failure, gives an empty
     * string. For unread targets a and b the builder holds "a,b," and the trailing comma is cut,
     * giving "a,b".
     */
    public String getUnReadIds(int type) {
        String result = "";
        try {
            ArrayList<UIConversation> temList = null;
            if (type == 1) {
                temList = DBHelper.getInstance().getConversationList();
            } else if (type == 2) {
                temList = DBHelper.getInstance().getConversationGroupList();
            }
            if (temList != null && temList.size() > 0) {
                StringBuilder sb = new StringBuilder();
                int size = temList.size();
                for (int i = 0; i < size; i++) {
                    UIConversation con = temList.get(i);
                    if (con.getUnreadMessageCount() > 0) {
                        sb.append(con.getTargetId() + ",");
                    }
                }
                if (sb.length() > 1) {
                    result = sb.substring(0, sb.length() - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Merges a new page into dataList and copies local chat state into each row. index 2 treats
     * rows as private chats and index 3 as group chats; any other index leaves the unread and
     * message fields untouched. With isChangeSize false the rows are kept as they are, and only
     * their chat state and order are refreshed. Afterwards loadedCount equals the list size and
     * the has-more flag is set.
     */
    public void updateHistoryList(int index, LoadRecord dataRecord, ArrayList<HashMap<String, Object>> dataList,
            XListView xListView, BaseAdapter dataAdapter, ArrayList<HashMap<String, Object>> newData,
            boolean isChangeSize) {
        // Page 1 with changed data is a refresh, so the count and the rows are reset before
        // adding.
        if (dataRecord.currentPage == 1 && isChangeSize) {// 刷新
            dataRecord.loadedCount = 0;
            dataList.clear();
        }

        if (newData != null && isChangeSize) {
            dataList.addAll(newData);
            MethodUtils.removeRepeat(dataList, "tId");
        }

        // 判断本地消息是否有未阅读的
        String dId;
        for (HashMap<String, Object> row : dataList) {
            if (index == 2) {
                // The private conversation list is reread from the local database for every row.
                historyList = DBHelper.getInstance().getConversationList();
                // The other party is the sender unless the sender is the current user, in which
                // case targetId is used. For example, with userId u1, targetId d7 and senderUserId
                // u1 this gives d7, while senderUserId d9 gives d9.
                dId = MethodUtils.getValueFormMap("targetId", "", row);
                String senderUserId = MethodUtils.getValueFormMap("senderUserId", "", row);
                if (!senderUserId.equals(userId)) {
                    dId = senderUserId;
                }
                String name = MethodUtils.getValueFormMap("name", "", row);
                String portrait = MethodUtils.getValueFormMap("portrait", "", row);
                // Registers the other party's name and portrait URL with RongYDataService.
                RongYDataService.addFriend(new RongIMClient.UserInfo(dId, name, ImageUtils.getImgUrl(portrait)));

                // Stores the resolved other party in the row as oppositeId.
                row.put("oppositeId", dId);
            } else {
                historyGroupList = DBHelper.getInstance().getConversationGroupList();
                dId = MethodUtils.getValueFormMap("tId", "", row);
            }
            int unReadNum = 0;
            String sentTime = MethodUtils.getValueFormMap("sentTime", "", row);
            String lastMessage = MethodUtils.getValueFormMap("lastestMessage", "", row);
            ArrayList<UIConversation> tempHistory = null;
            RongIMClient.ConversationType type = null;
            if (index == 2) {
                tempHistory = historyList;
                type = RongIMClient.ConversationType.PRIVATE;
            } else if (index == 3) {
                tempHistory = historyGroupList;
                type = RongIMClient.ConversationType.GROUP;
            }

            if (tempHistory != null) {
                // The first conversation of the matching type whose sender or target equals dId
                // supplies the unread count and latest message. If none matches, unReadCount
                // becomes 0 and the server's lastestMessage is kept.
                for (UIConversation uiM : tempHistory) {

                    if (type != null && type.equals(uiM.getConversationType())) {
                        if (dId.equals(uiM.getSenderUserId()) || dId.equals(uiM.getTargetId())) {
                            unReadNum = uiM.getUnreadMessageCount();
                            RongIMClient.MessageContent mContent = uiM.getLatestMessage();

                            // Image and voice messages get fixed labels and text messages show
                            // their content; any other message type keeps the server text.
                            if (mContent instanceof ImageMessage) {
                                lastMessage = "[图片]";
                            } else if (mContent instanceof VoiceMessage) {
                                lastMessage = "[语音]";
                            } else if (mContent instanceof TextMessage) {
                                lastMessage = ((TextMessage) mContent).getContent();
                            }

                            break;
                        }
                    }
                }
                row.put("unReadCount", unReadNum + "");
                row.put("lastestMessage", lastMessage + "");
                row.put("sentTime", sentTime);
            }

        }

        dataRecord.loadedCount = dataList.size();
        sortList(dataList);

        // Paging stops when the page came back shorter than pageSize (e.g. 12 of 20 rows, or
        // empty) or when loadedCount has reached totalCount; with a null newData, only the count
        // can stop it.
        if ((newData != null && (newData.size() <= 0 || newData.size() < pageSize))
                || dataRecord.loadedCount >= dataRecord.totalCount) {
            xListView.setHasMore(false);
        } else {
            xListView.setHasMore(true);
        }
    };

    // 按时间把未读消息置于顶部
    private void sortList(List<HashMap<String, Object>> dataList) {
        if (dataList == null || dataList.size() <= 0) {
            return;
        }

        // Rows with a positive unReadCount go to unList. The rest, including rows whose count
        // fails to parse and so stays 0, go to otherList.
        List<HashMap<String, Object>> unList = new ArrayList<HashMap<String, Object>>();
        List<HashMap<String, Object>> otherList = new ArrayList<HashMap<String, Object>>();

        for (int i = 0; i < dataList.size(); i++) {
            HashMap<String, Object> row = dataList.get(i);
            String unReadCount = MethodUtils.getValueFormMap("unReadCount", "0", row);
            int unCount = 0;
            try {
                unCount = Integer.valueOf(unReadCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (unCount <= 0) {
                otherList.add(row);
            } else {
                unList.add(row);
            }
        }

        // Unread rows are ordered by sentTime, newest first: the comparator subtracts lhs from
        // rhs, so with times 100 and 200 the row at 200 comes first. If parsing throws, any value
        // not yet parsed counts as 0. Only unList is sorted, so the other rows keep their original
        // order.
        Collections.sort(unList, new Comparator<HashMap<String, Object>>() {

            @Override
            public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                String fSentTime = MethodUtils.getValueFormMap("sentTime", "0", rhs);
                String sSentTime = MethodUtils.getValueFormMap("sentTime", "0", lhs);
                long fSentLong = 0, sSentLong = 0;
                try {
                    fSentLong = Long.valueOf(fSentTime);
                    sSentLong = Long.valueOf(sSentTime);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                fSentLong = fSentLong - sSentLong;
                return fSentLong > 0 ? 1 : (fSentLong < 0 ? -1 : 0);
            }
        });

        // The list is refilled in place, so callers holding it see the new order.
        dataList.clear();
        dataList.addAll(unList);
        dataList.addAll(otherList);
    }

    /**
     * Paging counters. currentPage is 1-based once a load has run, and drops back to 0 only just
     * before a refresh or a post-delete reload.
     */
    class LoadRecord {
        int totalCount = 0;
        int currentPage = 0;
        int loadedCount = 0;
        int currentStatus = -1;
        boolean firstTime = true;
    }

    @Override
    public void onReturn() {
        // Going back opens HomeActivity with index 4 before the normal return handling runs.
        Intent intent = new Intent(MineQuizActivity.this, HomeActivity.class);
        intent.putExtra("index", 4);
        startActivity(intent);
        super.onReturn();
    }

    /**
     * Renders each question row: its content, its last activity time and a strip of answering
     * doctors.
     */
    class MyQuizAdapter extends MyBaseAdapter {

        public MyQuizAdapter(List<HashMap<String, Object>> listData) {
            super(listData);
        }

        // 返回一个view
        @SuppressLint("InflateParams")
        @Override
        public View getView(int index, View contentView, ViewGroup arg2) {
            Holder holder;
            // 没有可复用的view时新建
            if (contentView == null) {
                holder = new Holder();
                contentView = LayoutInflater.from(MineQuizActivity.this).inflate(R.layout.mine_quiz_item, null);
                holder.content = (TextView) contentView.findViewById(R.id.mine_content);
                holder.time = (TextView) contentView.findViewById(R.id.mine_time);
                holder.mDocInfoll = (LinearLayout) contentView.findViewById(R.id.mine_ifolist_ll);
                contentView.setTag(holder);
            } else {
                holder = (Holder) contentView.getTag();
            }

            try {

                HashMap<String, Object> rawData = (HashMap<String, Object>) getItem(index);
                holder.content.setText(MethodUtils.getValueFormMap("content", "", rawData));
                String time = MethodUtils.getValueFormMap("lastTime", "", rawData);
                // lastTime is parsed as yyyy-MM-dd HH:mm:ss and shown in RCDateUtils' conversation
                // date format. If parsing fails, the raw string is shown instead.
                SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date date = simpleFormat.parse(time);
                    holder.time.setText(RCDateUtils.getConvastionFromatDate(date));
                } catch (Exception e) {
                    holder.time.setText(time);
                }

                ArrayList<HashMap<String, Object>> docInfoListy = (ArrayList<HashMap<String, Object>>) rawData
                        .get("doctorInfos");
                // Recycled rows still hold doctor views from their previous item, so the strip is
                // cleared before it is rebuilt.
                holder.mDocInfoll.removeAllViews();
                if (docInfoListy != null && docInfoListy.size() > 0) {
                    for (HashMap<String, Object> hashMap : docInfoListy) {
                        LinearLayout docInfoItem = (LinearLayout) getLayoutInflater().inflate(
                                R.layout.relevant_issues_docinfo_item, null);
                        ImageView docIcon = (ImageView) docInfoItem.findViewById(R.id.rele_imge);
                        TextView docName = (TextView) docInfoItem.findViewById(R.id.rele_docname);
                        // Each doctor gets an icon loaded from dIcon, with R.drawable.doctor
                        // passed as the default image, and a name shortened by getCutName.
                        ImageUtils.loadImage(docIcon, (String) hashMap.get("dIcon"), R.drawable.doctor);

                        String docNameInfo = (String) hashMap.get("dName");
                        docName.setText(MethodUtils.getCutName(docNameInfo));
                        holder.mDocInfoll.addView(docInfoItem);
                    }
                } else {
                    // Without doctorInfos, a single centered 14sp label shows doctorName, or the
                    // default 暂无回复.
                    TextView tv = new TextView(MineQuizActivity.this);
                    tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    tv.setText(MethodUtils.getValueFormMap("doctorName", "暂无回复", rawData));
                    tv.setTextSize(14);
                    tv.setGravity(Gravity.CENTER);
                    holder.mDocInfoll.addView(tv);
                }

            } catch (Exception e) {
                // Any binding error is logged, and the view is returned as far as it was filled.
                e.printStackTrace();
            }
            return contentView;
        }

        // 列表项控件缓存
        class Holder {
            TextView content, time;
            LinearLayout mDocInfoll;
        }
    }

}
