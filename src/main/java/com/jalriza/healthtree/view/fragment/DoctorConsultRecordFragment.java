/*
 * Shows one doctor's consultation history. When the view is created it reads "docId" from the
 * arguments and requests a page of 20 records through a fresh RequestFactory. Each response merges
 * its "list" maps into docConsultRecord, the list given to the inner adapter, and then notifies
 * the adapter. currentPage is shared by the request builder and the response handler: it is
 * incremented before each request, and page 1 replaces earlier rows. Each adapter row shows the
 * question text, the time and a row of doctor portraits built from the record's "doctors" entries.
 */
package com.jalriza.healthtree.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.DoctorPortraitAndName;

import java.util.ArrayList;
import java.util.HashMap;

public class DoctorConsultRecordFragment extends Fragment {
    private ListView lvDocConsultRecord;
    /**
     * Rows handed to listAdapter; responses change this list and then call notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> docConsultRecord;
    private MyDoctorConHistoryAdapter listAdapter;
    /**
     * Zero before the first request and 1 while the first page is requested or handled.
     */
    private int currentPage = 0;
    private int loadNum = 0;
    private RequestFactory requestFactory;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_doctor_consult_record, container, false);

        lvDocConsultRecord = (ListView) view.findViewById(R.id.lvDocConsultRecord);
        // Reset on every onCreateView, so a recreated view starts again from page 1 with an empty
        // list.
        docConsultRecord = new ArrayList<>();
        currentPage = 0;


        listAdapter = new MyDoctorConHistoryAdapter(docConsultRecord);
        lvDocConsultRecord.setAdapter(listAdapter);

        requestFactory = new RequestFactory(getActivity());
        // A null arguments Bundle throws here, and the exception is caught and logged so no
        // request is sent. A missing "docId" returns null, which String.format writes as "null" in
        // the URL.
        try {
            String docId = getArguments().getString("docId");
            getDoctorConsultRecord(docId);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.showLog("this fragment need a param docId");
        }
        return view;
    }
    private void getDoctorConsultRecord(final String docId){
        // Incremented before the task is built. getUrl reads the field when it runs, so the first
        // call requests page 1.
        currentPage++;
        requestFactory.raiseRequest(new BaseHttpTask() {
            @Override
            public String getUrl() {
                // Path carries the doctor id, the page number and a page size of 20.
                return String.format("http://api.service.example/healthtree-patient/doctor/advisory/list/%s/%d/%d.json",
                        docId, currentPage, 20);
            }

            @Override
            public void onResponse(Object shs) {
                if (shs instanceof ShsResult) {
                    ShsResult ret = (ShsResult) shs;

                    // Non-ShsResult responses and results with isRet false leave the list and the
                    // screen unchanged.
                    if (ret.isRet()) {

                        HashMap<String, Object> data = (HashMap<String, Object>) ret.getData();
                        // "count" must be a numeric string, or parsing throws inside the callback.
                        int iCount = Integer.parseInt((String) data.get("count"));
                        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) data.get("list");
                        // Page 1 replaces earlier rows; later pages append.
                        if( currentPage ==1 )
                            docConsultRecord.clear();
                        docConsultRecord.addAll(list);
                        // Deduplication runs over the whole merged list, so overlap between pages
                        // is handled after appending; the rule itself lives in
                        // MethodUtils.removeRepeat.
                        MethodUtils.removeRepeat(docConsultRecord);  // 先去掉重复
                        listAdapter.notifyDataSetChanged();
                        loadNum = docConsultRecord.size();
                    }
                }

            }
        });
    }
    /**
     * Binds one record map per row. getItem supplies the map at each position.
     */
    class MyDoctorConHistoryAdapter extends MyBaseAdapter {

        public MyDoctorConHistoryAdapter(ArrayList<HashMap<String, Object>> listData) {
            super(listData);
        }

        @Override
        public View getView(int index, View contentView, ViewGroup arg2) {
            Holder holder;
            // A recycled row reuses the Holder stored in its tag, so findViewById runs once per
            // inflated row.
            if (contentView == null) {
                holder = new Holder();
                contentView = LayoutInflater.from(getActivity()).inflate(R.layout.doc_con_history_item, null);
                holder.rlQquestion = (RelativeLayout) contentView.findViewById(R.id.rlQquestion);
                holder.rlDoctors = (RelativeLayout) contentView.findViewById(R.id.rlDoctors);

                holder.tvQuestion = (TextView) contentView.findViewById(R.id.tvQuestion);
                holder.tvTime = (TextView) contentView.findViewById(R.id.tvTime);
                holder.llDoctors = (LinearLayout) contentView.findViewById(R.id.llDoctors);
                contentView.setTag(holder);
            } else {
                holder = (Holder) contentView.getTag();
            }
            // Any cast failure in a record is caught, so the row is still returned, possibly with
            // fields left over from the recycled row.
            try {
                HashMap<String,Object> rawData = (HashMap<String, Object>) getItem(index);

                String qCon = (String)rawData.get("pContent");
                // Missing or empty text is set to "" so a recycled row does not keep the previous
                // record's question.
                if (!TextUtils.isEmpty(qCon)) {
                    holder.tvQuestion.setText(qCon);
                }else{
                    holder.tvQuestion.setText("");
                }
                String qTime = (String) rawData.get("pDate");
                if (!TextUtils.isEmpty(qTime)) {
                    holder.tvTime.setText(qTime);
                }else{
                    holder.tvTime.setText("");
                }

                // Cleared on every bind because rows are reused; without this, portraits from
                // earlier records would pile up.
                holder.llDoctors.removeAllViews();
                ArrayList<HashMap<String,Object>> list = (ArrayList<HashMap<String, Object>>) rawData.get("doctors");
                // Adds one DoctorPortraitAndName per doctor map, using its "dIcon" and "dName"
                // values.
                if(list!=null && list.size()>0 ) {
                    for(HashMap<String,Object> oneDoctor: list){
                        DoctorPortraitAndName oneDoctorView = new DoctorPortraitAndName(getActivity());
                        oneDoctorView.setDoctorPhoto((String)oneDoctor.get("dIcon"));
                        oneDoctorView.setDoctorName((String)oneDoctor.get("dName"));
                        holder.llDoctors.addView(oneDoctorView);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return contentView;
        }

        class Holder {
            RelativeLayout rlQquestion;
            RelativeLayout rlDoctors;
            LinearLayout llDoctors;
            TextView tvQuestion;
            TextView tvTime;
        }
    }
}
