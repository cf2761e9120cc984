/*
 * Shows a full-screen dialog with a title bar and a FlowRadioGroupLayout of choices. Checking a
 * choice passes the event to the caller's listener and then closes the dialog. Tapping the
 * background or the title bar's item also closes it. Choices arrive later through updateFlowItem
 * and are built from the pattern view id given at construction.
 */
package com.jalriza.healthtree.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.jalriza.healthtree.R;

import java.util.List;

public class FlowLayoutDialog extends Dialog implements DialogInterface {

    private View mContentView;
    private CNavigationBar mTitleBar;
    private FlowRadioGroupLayout mFlowLayout;
    private int mFlowPatternId;
    private RadioGroup.OnCheckedChangeListener mOnItemCheckedLis;

    public FlowLayoutDialog(Context context) {
        // The default pattern is the department item layout, and the next constructor adds the
        // transparent dialog theme.
        this(context, R.layout.item_view_department);
    }

    public FlowLayoutDialog(Context context, int flowPatternId) {
        this(context, R.style.dialog_tran, flowPatternId);
    }

    public FlowLayoutDialog(Context context, int theme, int flowPatternId) {
        super(context, theme);
        mFlowPatternId = flowPatternId;
        init(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window size is set in onCreate, once the window exists, so the dialog fills the
        // screen instead of wrapping its content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.FILL_PARENT;
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);
    }

    private void init(Context context) {
        mContentView = View.inflate(context, R.layout.dialog_flow_layout, null);
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mTitleBar = (CNavigationBar) mContentView.findViewById(R.id.title_bar);
        mTitleBar.setCenterText(R.string.choice);
        mTitleBar.setOnItemclickListner(4, 2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mFlowLayout = (FlowRadioGroupLayout) mContentView.findViewById(R.id.flow_layout);
        mFlowLayout.setPatternViewId(mFlowPatternId);
        // The listener field is read when a choice is checked, so setOnItemCheckedListener may be
        // called after construction; with no listener the dialog still closes.
        mFlowLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mOnItemCheckedLis != null) {
                    mOnItemCheckedLis.onCheckedChanged(group, checkedId);
                }
                dismiss();
            }
        });
        setContentView(mContentView);
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

            }
        });
    }

    /**
     * Passes the list unchanged to the flow layout; the generic T accepts any element type.
     */
    public <T> void updateFlowItem(List<T> datas) {
        if (mFlowLayout != null) {
            mFlowLayout.update(datas);
        }
    }

    public void setOnItemCheckedListener(RadioGroup.OnCheckedChangeListener lis) {
        mOnItemCheckedLis = lis;
    }

}
