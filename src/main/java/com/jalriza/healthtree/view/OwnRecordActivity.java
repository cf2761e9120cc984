/*
 * Edits a personal profile form with a name field and four rows for sex, birthday, blood type and
 * medical history, and each row opens a picker dialog when tapped. onClick builds the choices from
 * the keys of the matching ConstantsValue map, preselects the row's current text through getIndex,
 * and writes the chosen value back into the row's right-hand text. Values are held only in the
 * views; nothing here saves them.
 */
package com.jalriza.healthtree.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.velnovex.demotime.CustomDateTimePicker;
import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.widget.CLayoutTwoTextNext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * @ClassName: OwnRecordActivity
 * @Description: 个人档案管理
 */
public class OwnRecordActivity extends BaseActivity implements View.OnClickListener {

    // 姓名
    private EditText own_name;
    // 性别
    private CLayoutTwoTextNext own_sex;
    // 生日
    private CLayoutTwoTextNext own_birthday;
    // 血型
    private CLayoutTwoTextNext own_blood;
    // 既往病史
    private CLayoutTwoTextNext own_history;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_own_record);
        own_name = (EditText) findViewById(R.id.own_name);
        own_sex = (CLayoutTwoTextNext) findViewById(R.id.own_sex);
        own_birthday = (CLayoutTwoTextNext) findViewById(R.id.own_birthday);
        own_blood = (CLayoutTwoTextNext) findViewById(R.id.own_blood);
        own_history = (CLayoutTwoTextNext) findViewById(R.id.own_history);
        own_sex.setOnClickListener(this);
        own_birthday.setOnClickListener(this);
        own_blood.setOnClickListener(this);
        own_history.setOnClickListener(this);
    }

    /**
     * Returns the position of text in list, or 0 for a null argument or no match, so the
     * single-choice dialog preselects the first item by default. Example: a list of A and B with
     * text B gives 1; text C gives 0.
     */
    public int getIndex(List<String> list, String text) {
        if (list == null || text == null) {
            return 0;
        }
        for (int i = 0; i < list.size(); i++) {
            if (text.equals(list.get(i))) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
       try{
        switch (v.getId()) {
            case R.id.own_sex:
                // The keys are copied into a list to give the dialog a fixed index order, and the
                // same list turns the chosen index back into text.
                final List<String> sexList = new ArrayList<String>(ConstantsValue.Sex.keySet());
                String sex = own_sex.getRightText().toString().trim();
                int sIndex = getIndex(sexList, sex);
                DialogUtils.showSingleChoiceDialog(this, "性别选择", sexList, sIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The bounds check makes sure which is a valid position before the list is
                        // read.
                        if (sexList.size() > which) {
                            own_sex.setRightText(sexList.get(which));
                        }
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.own_birthday:
                // The picker opens at the current date and time rather than at the row's existing
                // birthday.
                Date date = new Date();
                DialogUtils.showDataTimeDialog(this, new CustomDateTimePicker.DateTimeOnClickListener() {
                    @Override
                    public void onClick(String result) {
                        own_birthday.setRightText(result);
                    }
                }, date, "YMD");
                break;
            case R.id.own_blood:
                final List<String> bList = new ArrayList<String>(ConstantsValue.Blood.keySet());
                String blood = own_blood.getRightText().toString().trim();
                int bIndex = getIndex(bList, blood);
                // The dialog gets its own copy of the keys, while the callback reads bList; both
                // are built from the same unchanged keySet.
                DialogUtils.showSingleChoiceDialog(this, "血型选择", new ArrayList<String>(ConstantsValue.Blood.keySet()), bIndex,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (bList.size() > which) {
                                    own_blood.setRightText(bList.get(which));
                                }
                            }
                        });
                break;
            case R.id.own_history:

                DialogUtils.showManyChoiceDialog(this,"既往病史选择",
                                new ArrayList<String>(ConstantsValue.History.keySet()),"确定","取消",new DialogUtils.ManyCheckedListener(){
                                    @Override
                                    public void callBack(Set<String> result) {
                                        // Set.toString gives a bracketed, comma-separated form,
                                        // e.g. a two-item selection shows as [X, Y].
                                        own_history.setRightText(result.toString());
                                    }
                        });
                break;
            default:
                break;
        }
       }catch(Exception e){
           // Any exception while building or showing a dialog is printed and swallowed, and the
           // row keeps its text.
           e.printStackTrace();
       }
    }
}
