/*
 * Shows one recently answered question as a row with patient age, gender and question text. It
 * also carries sender and conversation ids for whoever handles the row. The age and gender setters
 * hide their view when the value is not in an accepted form.
 */
package com.jalriza.healthtree.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.MethodUtils;

public class RecentAnswerQuestion extends LinearLayout {

    private TextView tvPatientAge, tvPatientGender, tvQuestion;
    private String senderId;
    private String conId;

    public RecentAnswerQuestion(Context context) {
        super(context);

        inflate(context, R.layout.recent_answer_question_item, this);

        tvPatientAge = (TextView) findViewById(R.id.tvPatientAge);
        tvPatientGender = (TextView) findViewById(R.id.tvPatientGender);

        tvQuestion = (TextView) findViewById(R.id.tvQuestion);
    }

    /**
     * Adds the 岁 suffix when MethodUtils.isAge accepts the string, otherwise hides the age view;
     * visibility is only ever set to GONE here, never back to visible.
     */
    public void setPatientAge(String age) {
        if (MethodUtils.isAge(age)) {
            tvPatientAge.setText(new StringBuilder(String.valueOf(age)).append("岁").toString());
        } else {
            tvPatientAge.setVisibility(View.GONE);
        }
    }

    /**
     * Accepts 0 or 女 as female and 1 or 男 as male, and any other string hides the view; a null
     * gender throws, since equals is called on it.
     */
    public void setPatientGender(String gender) {
        if (gender.equals("0") || gender.equals("女")) {
            tvPatientGender.setText("女");
        } else if (gender.equals("1") || gender.equals("男")) {
            tvPatientGender.setText("男");
        } else {
            tvPatientGender.setVisibility(View.GONE);
        }
    }

    public void setQuestion(String question) {
        tvQuestion.setText(question);
    }

    public String getConId() {
        return conId;
    }

    public void setConId(String conId) {
        this.conId = conId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }
}
