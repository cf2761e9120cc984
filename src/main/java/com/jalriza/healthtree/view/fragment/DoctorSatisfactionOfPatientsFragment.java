/*
 * Loads the ratings and comments that patients left for one doctor, lists them, and tells the host
 * whether the current user may rate. onCreateView builds an empty list and adapter, reads "docId"
 * from the arguments and sends one request through RequestFactory. The response handler first sets
 * the host's evaluate button through EvaluateButtonController. It then merges the returned "list"
 * into the list the adapter reads and refreshes the view. The adapter masks each commenter's phone
 * number and shows the star rating and comment text.
 */
package com.jalriza.healthtree.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.MyBaseAdapter;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class DoctorSatisfactionOfPatientsFragment extends Fragment {
    /**
     * The fragment owns this list and hands it to the adapter by reference, so changes made here
     * appear after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> docSatisfactionOfPatients;

    private ListView lvDocSatisfactionOfPatients;

    private DoctorSatisfactionOfPatientAdapter listAdapter;

    private RequestFactory requestFactory;

    private EvaluateButtonController evaluateButtonController;

    //加载页数
    private int currentPage = 0;

    //总加载数
    private int loadNum = 0;
    public interface EvaluateButtonController {
        public void setEvaluateButtonEnable(boolean enable);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // A host that does not implement the controller is allowed: the failed cast is only
        // printed, the field stays null, and the response handler then skips the button update.
        try {
            evaluateButtonController = (EvaluateButtonController) activity;
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_doctor_satisfaction_of_patients, container, false);
        lvDocSatisfactionOfPatients = (ListView) view.findViewById(R.id.lvDocSatisfactionOfPatients);
        this.docSatisfactionOfPatients = new ArrayList<HashMap<String, Object>>();
        listAdapter = new DoctorSatisfactionOfPatientAdapter(this.docSatisfactionOfPatients);
        lvDocSatisfactionOfPatients.setAdapter(listAdapter);

        requestFactory = new RequestFactory(this.getActivity());
        // A null arguments bundle throws inside this try and is only logged, so no request is sent
        // and the list stays empty.
        try {
            Bundle bundle = this.getArguments();
            String docId = bundle.getString("docId");
            this.getDoctorSatisfactionOfPatients(docId);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.showLog("this fragment need a param docId");
        }
        return view;
    }
    private void getDoctorSatisfactionOfPatients(final String docId) {
        // The page counter goes up before the request, so the first call asks for page 1; getUrl
        // reads the field itself rather than a captured copy.
        this.currentPage++;
        requestFactory.raiseRequest(new BaseHttpTask() {
            @Override
            public void onResponse(Object o) {
                if(o instanceof ShsResult){
                    ShsResult ret = (ShsResult)o;
                    if(ret.isRet()){
                        HashMap<String,Object> mapData = (HashMap<String,Object>)ret.getData();
                        // "canComment" defaults to "false" when absent. Boolean.parseBoolean
                        // returns true only for "true" in any letter case, so any other value
                        // disables the evaluate button.
                        String userStarflag = MethodUtils.getValueFormMap("canComment", "false",
                                mapData);
                        boolean canComment = Boolean.parseBoolean(userStarflag);
                        if(evaluateButtonController != null){
                            evaluateButtonController.setEvaluateButtonEnable(canComment);
                        }
                        int count = Integer.parseInt((String) mapData.get("count"));
                        ArrayList<HashMap<String, Object>> newDocSatisfactionOfPatients = (ArrayList<HashMap<String, Object>>)mapData.get("list");
                        //如果是第一次刷新，清空原list
                        if(currentPage == 1){
                          // Later pages skip this clear and append to what is already loaded.
                          docSatisfactionOfPatients.clear();
                        }
                            // Duplicate filtering runs on the merged list, so it must come after
                            // addAll and before the adapter is refreshed.
                            docSatisfactionOfPatients.addAll(newDocSatisfactionOfPatients);
                            //过滤一下重复值
                            MethodUtils.removeRepeat(docSatisfactionOfPatients,new String[]{});
                            listAdapter.notifyDataSetChanged();
                            //总加载数量
                            loadNum = docSatisfactionOfPatients.size();
                    }
                }
            }

            @Override
            public String getUrl() {
                // The request path holds the docId, the current page number and a fixed page size
                // of 20.
                return String.format("http://api.clinic.example/healthtree-patient/doctorcomment/list/%s/%d/%d.json", docId, currentPage, 20);
            }
        });
    }

    class DoctorSatisfactionOfPatientAdapter extends MyBaseAdapter{

        public DoctorSatisfactionOfPatientAdapter(
                ArrayList<HashMap<String, Object>> listData) {
            super(listData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row view keeps a Holder in its tag, so findViewById runs only when a new row is
            // inflated, not when a view is recycled.
            Holder holder = null;
            if(convertView == null){
                holder = new Holder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.doc_satisfaction_of_patients_list_item, null);
                holder.tvPhone = (TextView)convertView.findViewById(R.id.tvPhone);
                holder.rbStar = (RatingBar)convertView.findViewById(R.id.rbStar);
                holder.tvContent = (TextView)convertView.findViewById(R.id.tvContent);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }
            try{
                HashMap<String, Object> mapData = (HashMap<String, Object>)getItem(position);
                String phone = (String)mapData.get("phone");
                if(!TextUtils.isEmpty(phone)){
                    // Keeps the first three characters and the last one, with seven asterisks
                    // between them: "13812345678" becomes "138*******8".
                    holder.tvPhone.setText(phone.substring(0, 3)+"*******"+phone.charAt(phone.length() - 1));
                }else{
                    holder.tvPhone.setText("");
                }
                String content = (String)mapData.get("cContent");
                if(!TextUtils.isEmpty(content)){
                    holder.tvContent.setText(content);
                }else{
                    holder.tvContent.setText("");
                }
                // "cStar" is a numeric string such as "4.5", which becomes 4.5 stars. A missing or
                // non-numeric value throws, the catch prints it, and the row keeps whatever rating
                // its recycled view last showed.
                float starNum =Float.parseFloat((String)mapData.get("cStar"));
                holder.rbStar.setRating(starNum);
            }catch(Exception e){
                e.printStackTrace();
            }
            return convertView;
        }

        class Holder{
            TextView tvPhone;
            RatingBar rbStar;
            TextView tvContent;
        }
    }
}
