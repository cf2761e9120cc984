/*
 * Shows a full-screen popup with one or two linked XListViews. The left list picks a group and the
 * right list picks an item in it; built with justOne, the left list alone picks the item. Callers
 * fill the lists through the update and add methods, get clicks and load requests through
 * forwarding listeners, and read the result with the getCheckedItem methods. onSaveState snapshots
 * adapter data and checked positions, and dismiss restores that snapshot unless a save happened
 * since the last dismiss, so closing without a final pick undoes the browsing. Each show scrolls
 * both lists so the recorded checks are in view.
 */
package com.jalriza.healthtree.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.adapter.RecoverAdapter;
import com.jalriza.healthtree.data.impl.ISaveAndRestore;
import com.jalriza.healthtree.toolbox.DpUtils;
import com.jalriza.healthtree.widget.xlistview.XListView;

import java.util.List;

/**
 * 一普通ListView显示 / 两个ListView联动显示
 *
 * @param <T> 左侧列表数据类型
 * @param <E> 右侧列表数据类型
 */
public class DoubleListViewPopup<T, E> extends PopupWindow implements ISaveAndRestore {
    /**
     * False when only the left list is used; it hides the right list and changes how clicks and
     * save/restore behave.
     */
    private boolean mDouble = true;
    /**
     * The load-more flags are read only inside the update and add methods, so
     * configListViewLoadEnable must run before data arrives to have any effect.
     */
    private boolean mLoadEnable4Left = false;
    private boolean mLoadEnable4Right = false;
    /**
     * These are ListView positions that count header rows; -1 means nothing is recorded.
     */
    private int mLeftSelectedPosition = -1;
    private int mRightSelectedPosition = -1;

    /**
     * onSaveState clears this and every dismiss sets it back to true, so one save skips exactly
     * one restore.
     */
    private boolean mNeedToRestore = true;

    private Context mCtx;
    private View mContentView;
    private XListView mLeftView;
    private XListView mRightView;

    private RecoverAdapter<T> mLeftAdapter;
    private RecoverAdapter<E> mRightAdapter;

    /**
     * Caller listeners are kept in fields, and the wrappers installed in initViews forward to
     * them, so they can be set or replaced at any time; null means the event is ignored.
     */
    private XListView.IXListViewListener mLeftXLis;
    private XListView.IXListViewListener mRightXLis;
    private AdapterView.OnItemClickListener mLeftItemClickLis;
    private AdapterView.OnItemClickListener mRightItemClickLis;

    public static final int LEFT_VIEW = 0;
    public static final int RIGHT_VIEW = LEFT_VIEW + 1;

    public DoubleListViewPopup(Context ctx) {
        this(ctx, false);
    }

    /**
     * @param justOne 是否只有左侧列表
     */
    public DoubleListViewPopup(Context ctx, boolean justOne) {
        super(ctx);
        mCtx = ctx;
        mDouble = !justOne;
        initViews();
    }

    private void initViews() {
        mContentView = View.inflate(mCtx, R.layout.layout_two_listview, null);
        // The 100dp bottom padding leaves a strip of the content root uncovered, and tapping that
        // root outside the lists dismisses the popup.
        mContentView.setPadding(0, 0, 0, DpUtils.dip2px(mCtx, 100));
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(mContentView);
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        // 如果不设置PopupWindow的背景，点击外部部分无响应
        setBackgroundDrawable(new ColorDrawable(0x00000000));

        mLeftView = (XListView) mContentView.findViewById(R.id.left_listview);
        mRightView = (XListView) mContentView.findViewById(R.id.right_listview);
        mLeftView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                if (mLeftXLis != null) {
                    mLeftXLis.onRefresh();
                }
            }

            @Override
            public void onLoadMore() {
                if (mLeftXLis != null) {
                    mLeftXLis.onLoadMore();
                }
            }
        });
        mRightView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                if (mRightXLis != null) {
                    mRightXLis.onRefresh();
                }
            }

            @Override
            public void onLoadMore() {
                if (mRightXLis != null) {
                    mRightXLis.onLoadMore();
                }
            }
        });
        // Pull-to-refresh stays off for both lists; load-more starts off and only the update and
        // add methods turn it on.
        mLeftView.setHeaderDividersEnabled(false);
        mLeftView.setPullRefreshEnable(false);
        setLoadEnable(mLeftView, false);
        mRightView.setHeaderDividersEnabled(false);
        mRightView.setPullRefreshEnable(false);
        setLoadEnable(mRightView, false);
        // The default adapters show each item's toString; the right one uses the secondary row
        // layout.
        mLeftAdapter = new SimpleAdapter<T>(mCtx);
        mRightAdapter = new SimpleAdapter<E>(mCtx, R.layout.popup_drop_down_list_item_secondary);
        mLeftView.setAdapter(mLeftAdapter);
        mRightView.setAdapter(mRightAdapter);

        mLeftView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In single mode a left pick is final, so its position is recorded before the
                // caller's listener runs and the listener can read it through
                // getCheckedItemFromLeft.
                if (!mDouble) {
                    mLeftSelectedPosition = mLeftView.getCheckedItemPosition();
                }
                // Picking a new left group scrolls the right list to its top and passes -1 to
                // setItemChecked before the caller reloads the right data.
                mRightView.setSelection(0);
                mRightView.setItemChecked(-1, true);
                if (mLeftItemClickLis != null) {
                    mLeftItemClickLis.onItemClick(parent, view, position, id);
                }
                if (!mDouble) {
                    dismiss();
                }
            }
        });

        mRightView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Saving first makes the following dismiss skip the restore, so this pick and the
                // current right data survive the close.
                onSaveState();
                // Positions are recorded before the caller's listener runs, so
                // getCheckedItemFromLeft/Right return the rows just picked.
                mLeftSelectedPosition = mLeftView.getCheckedItemPosition();
                mRightSelectedPosition = mRightView.getCheckedItemPosition();
                if (mRightItemClickLis != null) {
                    mRightItemClickLis.onItemClick(parent, view, position, id);
                }
                dismiss();
            }
        });

        if (!mDouble) {
            mRightView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveState() {
        mNeedToRestore = false;
        mLeftAdapter.saveData();
        mLeftSelectedPosition = mLeftView.getCheckedItemPosition();
        // In single mode the right adapter and the right position are left untouched.
        if (mDouble) {
            mRightAdapter.saveData();
            mRightSelectedPosition = mRightView.getCheckedItemPosition();
        }
    }

    @Override
    public void onRestoreState() {
        // Re-checks the last saved positions; only the right adapter's data is recovered, so the
        // left list keeps what it holds now.
        mLeftView.setItemChecked(mLeftSelectedPosition, true);
        if (mDouble) {
            mRightView.setItemChecked(mRightSelectedPosition, true);
            mRightAdapter.recoverData();
        }
    }

    /**
     * Replaces all left data; reset first empties both lists and clears both recorded positions,
     * because the right list belongs to the old left choice. For null nothing changes and false is
     * returned.
     */
    public boolean updateLeft(List<T> datas) {
        boolean result = false;
        if (datas != null) {
            reset();
            mLeftAdapter.update(datas);
            // Load-more is offered only when it is configured for that side and the list is not
            // empty, so an empty first page leaves it off.
            if (mLoadEnable4Left) {
                setLoadEnable(mLeftView, !isLeftEmpty());
            }
            result = true;
        }
        return result;
    }

    /**
     * Replaces the right data without touching selections or the left list; for null nothing
     * changes and false is returned.
     */
    public boolean updateRight(List<E> datas) {
        boolean result = false;
        if (datas != null) {
            mRightAdapter.update(datas);
            if (mLoadEnable4Right) {
                setLoadEnable(mRightView, !isRightEmpty());
            }
            result = true;
        }
        return result;
    }

    public boolean addLeftUniq(List<T> datas) {
        boolean result = false;
        if (datas != null) {
            // Passes the new rows to the adapter's addUniq without any reset; null and load-more
            // are handled as in updateLeft.
            mLeftAdapter.addUniq(datas);
            if (mLoadEnable4Left) {
                setLoadEnable(mLeftView, !isLeftEmpty());
            }
            result = true;
        }
        return result;
    }

    public boolean addRightUniq(List<E> datas) {
        boolean result = false;
        if (datas != null) {
            mRightAdapter.addUniq(datas);
            if (mLoadEnable4Right) {
                setLoadEnable(mRightView, !isRightEmpty());
            }
            result = true;
        }
        return result;
    }

    // ----------------------------------------------------------------------

    private void setLoadEnable(XListView listView, boolean enable) {
        if (listView != null) {
            // Turns the load footer and automatic loading at the bottom on or off together.
            listView.setPullLoadEnable(enable);
            listView.setAutoLoadOnBottom(enable);
        }
    }

    public void configListViewLoadEnable(boolean leftEnable, boolean rightEnable) {
        mLoadEnable4Left = leftEnable;
        mLoadEnable4Right = rightEnable;
    }

    /**
     * 刷新/加载完成后，必须调用
     */
    public void onLeftLoadCompleted() {
        // Stops both states whichever one was triggered, so one call covers a refresh or a
        // load-more.
        mLeftView.stopRefresh();
        mLeftView.stopLoadMore();
    }

    /**
     * 刷新/加载完成后，必须调用
     */
    public void onRightLoadCompleted() {
        mRightView.stopRefresh();
        mRightView.stopLoadMore();
    }

    // ----------------------------------------------------------------------

    public void setLeftXListener(XListView.IXListViewListener lis) {
        mLeftXLis = lis;
    }

    public void setRightXListener(XListView.IXListViewListener lis) {
        mRightXLis = lis;
    }

    public void setOnLeftItemClickListener(AdapterView.OnItemClickListener lis) {
        mLeftItemClickLis = lis;
    }

    public void setOnRightItemClickListener(AdapterView.OnItemClickListener lis) {
        mRightItemClickLis = lis;
    }

    // ----------------------------------------------------------------------

    public void setLeftAdapter(RecoverAdapter<T> adapter) {
        // The new adapter serves all later update, add, save and restore calls; data in the old
        // adapter is not moved over.
        mLeftAdapter = adapter;
        mLeftView.setAdapter(mLeftAdapter);
    }

    public void setRightAdapter(RecoverAdapter<E> adapter) {
        mRightAdapter = adapter;
        mRightView.setAdapter(mRightAdapter);
    }

    private void checkedItemToTop() {
        // Scrolls so the checked row is second from the top with the row before it visible; for
        // example, a recorded position of 5 scrolls to position 4.
        mLeftView.setSelection(mLeftSelectedPosition - 1);
        mRightView.setSelection(mRightSelectedPosition - 1);
    }

    private void reset() {
        // Clears the recorded positions, the checks and the scroll, then empties both adapters;
        // only updateLeft calls this.
        mLeftSelectedPosition = -1;
        mRightSelectedPosition = -1;
        mLeftView.clearChoices();
        mRightView.clearChoices();
        mLeftView.setSelection(0);
        mRightView.setSelection(0);
        mLeftAdapter.clearAll();
        mRightAdapter.clearAll();
    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        // The scroll is set after the window is shown, and every show overload does the same.
        checkedItemToTop();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        checkedItemToTop();
    }

    @SuppressLint("NewApi")
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        checkedItemToTop();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        checkedItemToTop();
    }

    @Override
    public void dismiss() {
        // After closing, it restores the last snapshot unless onSaveState ran since the previous
        // dismiss, then sets the flag again for the next session.
        super.dismiss();
        if (mNeedToRestore) {
            onRestoreState();
        }
        mNeedToRestore = true;
    }

    public void setCheckedItem(int which, int positionNoHeader) {
        switch (which) {
            case LEFT_VIEW:
                // Turns a data index into a list position by adding the header rows; for example,
                // one header and positionNoHeader 2 give position 3.
                mLeftSelectedPosition = mLeftView.getHeaderViewsCount() + positionNoHeader;
                mLeftView.setItemChecked(mLeftSelectedPosition, true);
                break;
            case RIGHT_VIEW:
                mRightSelectedPosition = mRightView.getHeaderViewsCount() + positionNoHeader;
                mRightView.setItemChecked(mRightSelectedPosition, true);
                // A right item checked from code is saved at once, so the next dismiss keeps it
                // instead of going back to an older snapshot.
                onSaveState();
                break;
        }
    }

    @SuppressWarnings({
            "hiding", "unchecked"
    })
    public <T> T getCheckedItemFromLeft() {
        return (T) mLeftView.getItemAtPosition(mLeftSelectedPosition);
    }

    @SuppressWarnings({
            "hiding", "unchecked"
    })
    public <E> E getCheckedItemFromRight() {
        return (E) mRightView.getItemAtPosition(mRightSelectedPosition);
    }

    public boolean isLeftEmpty() {
        return mLeftAdapter.isEmpty();
    }

    public boolean isRightEmpty() {
        return mRightAdapter.isEmpty();
    }

    /**
     * A one-TextView adapter using the view-holder pattern: a recycled row reuses the Holder in
     * its tag, so findViewById runs once per inflated row.
     */
    private static class SimpleAdapter<T> extends RecoverAdapter<T> {

        /**
         * Row layout for the left list; the two-argument constructor replaces it.
         */
        int layoutId = R.layout.popup_drop_down_list_item;

        public SimpleAdapter(Context ctx) {
            super(ctx);
        }

        public SimpleAdapter(Context ctx, int layoutId) {
            super(ctx);
            this.layoutId = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder mHolder;
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), layoutId, null);
                mHolder = new Holder();
                mHolder.tv = (TextView) convertView.findViewById(R.id.tv_item1);
                convertView.setTag(mHolder);
            } else {
                mHolder = (Holder) convertView.getTag();
            }
            // The label is the item's toString, so item types need a readable toString.
            mHolder.tv.setText(getItem(position).toString());
            return convertView;
        }

        private static class Holder {
            private TextView tv;
        }

    }

}
