/*
 * Builds the app's popups and dialogs on top of CustomAlertDialog.Builder and PopupWindow.
 * Confirm, date-time, single-choice and multi-choice dialogs are shown at once, and the builder is
 * returned to the caller. The list helpers size a ListView to the total height of its measured
 * rows so that every row fits. showBottomPopupWindow chains several of these helpers. It measures
 * the list with getListViewTrueHeight, creates the popup with showPopupDialog and dims the
 * activity window with setAlpha, and the popup's dismiss listener restores the window.
 */
package com.jalriza.healthtree.toolbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnovex.demotime.CustomAlertDialog;
import com.velnovex.demotime.WindowHelper;
import com.velnovex.demotime.CustomDateTimePicker;
import com.jalriza.healthtree.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DialogUtils {
	
	/**
	 * Defaults to 90% of the window width and 80% of the height, so a 1080x1920 window gives
	 * 972x1536; passing -1 for w or h keeps that default.
	 */
	public static PopupWindow showPopupDialog(Context activity,View view, int w, int h, boolean isShowNow,boolean isFocusClose){
		
		int tw = WindowHelper.getInstance(activity).getWindowWidth()*9/10;
		int th = WindowHelper.getInstance(activity).getWindowHeight()*4/5;
		
		if(w != -1){
			tw = w;
		}
		if(h != -1){
			th = h;
		}
		
		PopupWindow popupWindow = new PopupWindow(view, tw, th);
		// Setting a background together with focus is what lets the back key and touches outside
		// close the popup; without isFocusClose it stays open until dismissed in code.
		if(isFocusClose){
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
		}
		popupWindow.setAnimationStyle(R.style.person_animationStyle);
		// When isShowNow is false the caller must show the popup itself; when it is true, the
		// content view doubles as the anchor for a centered popup.
		if(isShowNow){
			popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
		}
		return popupWindow;
	}
	
	public static void showDataTimeDialog(Activity activity,final CustomDateTimePicker.DateTimeOnClickListener dateTimeOnClickListener){
		// Opens the picker at the current time and passes the format string through unchanged to
		// CustomDateTimePicker.
		showDataTimeDialog(activity, dateTimeOnClickListener, new Date(), "YMDSFM");
	}
	
	public static void showDataTimeDialog(Activity activity,final CustomDateTimePicker.DateTimeOnClickListener dateTimeOnClickListener,Date defaultDate,String yymmsf){
		
		// If building the picker or the dialog throws, the error is printed and swallowed, and the
		// listener is never called.
		try {
			final CustomDateTimePicker timePicker = new CustomDateTimePicker(activity);
			
			showDialog(activity, "设置日期时间", timePicker.showDialog(defaultDate,yymmsf), "设置", "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The time is read from the picker only when the positive button is pressed;
					// the negative button just dismisses through cancelLis.
					dateTimeOnClickListener.onClick(timePicker.getTime());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The negative button always uses the shared cancelLis, so only clickLis can react to a
	 * choice; the builder is returned after show() has already run.
	 */
	public static CustomAlertDialog.Builder showDialog(Activity activity,String title,View view,String btn_one,String btn_two,DialogInterface.OnClickListener clickLis){
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
		builder.setTitle(title)
        .setPositiveButton(btn_one, clickLis)
        .setNegativeButton(btn_two, cancelLis)
        .setView(view)
	    .show();
		return builder;
	}
	
	/**
	 * Only the onClick inherited from DialogInterface.OnClickListener is wired up by
	 * showSingleDialog; useOperation is left for the caller to invoke.
	 */
	public interface SingleClickListener extends DialogInterface.OnClickListener{
		public void useOperation(String res);
	}
	
	public static void showSingleDialog(Context context,final List<String> data,String title,int defaultIndex,final SingleClickListener listener){
		
		// A null or empty list shows nothing, and the listener is never called.
		if(data != null && data.size() >0){
			showSingleChoiceDialog(context, title, data, defaultIndex, listener);
		}
	}
	
	public interface ManyCheckedListener{
		public void callBack(Set<String> result);
	}
	
	public static CustomAlertDialog.Builder showManyChoiceDialog(Context activity,String title,List<String> data,String positiveText,String negativeText,final ManyCheckedListener onItemLis){
		
		// The set is shared by row binding, the click handler and the positive callback. Because
		// it is keyed by text, two rows with equal strings always show the same check state.
		final Set<String> result = new HashSet<String>();
		final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
		
		final ListView view = new ListView(activity);
		// Check state lives in result rather than in the ListView, so getView below re-applies it
		// whenever a recycled row is rebound.
		view.setChoiceMode(ListView.CHOICE_MODE_NONE);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.custom_dialog_list_item_check, data){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				if(row instanceof CheckedTextView){
					((CheckedTextView)row).setChecked(result.contains(getItem(position)));
				}
				return row;
			}
		};
		view.setAdapter(adapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(view instanceof CheckedTextView){
					CheckedTextView checked = (CheckedTextView)view;
					Object ob = parent.getItemAtPosition(position);
					// The toggle follows membership in the set, not the row's current look, so a
					// stale recycled row cannot invert the state.
					checked.setChecked(!result.contains(ob));
					
					if(ob instanceof String){
						
						if(checked.isChecked()){
							result.add((String)ob);
						}else{
							result.remove((String)ob);
						}
					}
				}
			}
		});
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both buttons share this listener. Only the positive button reports, and it hands
				// over the same live set object that the clicks changed.
				dialog.dismiss();
				if(which == DialogInterface.BUTTON_POSITIVE){
					onItemLis.callBack(result);
				}
			}};
			
	    builder.setTitle(title)
	    .setView(view)
        .setPositiveButton(positiveText, listener)
        .setNegativeButton(negativeText, listener)
	    .show();
	    return builder;
	}

	/**
	 * Tapping an item goes straight to onItemLis with the item index as which; the only button is
	 * a cancel button that dismisses.
	 */
	public static CustomAlertDialog.Builder showSingleChoiceDialog(final Context activity,String title,List<String> data,int defaultIndex,final DialogInterface.OnClickListener onItemLis){
		final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
	       builder.setTitle(title)
	       .setSingleChoiceItems(data.toArray(new String[0]), defaultIndex, onItemLis)
		   .setNegativeButton("取消", cancelLis)
		   .show();
	       return builder;
	}
	
	/**
	 * Both buttons report to onBottomLis, which tells them apart by which (BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE).
	 */
	public static CustomAlertDialog.Builder showSingleChoiceDialog(Context activity,String title,List<String> data,int defaultIndex,final DialogInterface.OnClickListener onItemLis,final DialogInterface.OnClickListener onBottomLis){
		final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
	       builder.setTitle(title)
	       .setSingleChoiceItems(data.toArray(new String[0]), defaultIndex, onItemLis)
		   .setPositiveButton("确定", onBottomLis)
		   .setNegativeButton("取消", onBottomLis)
		   .show();
	       return builder;
	}
	
	/**
	 * A shared listener that only dismisses; it is used as the default negative button in the
	 * dialogs above.
	 */
	public static DialogInterface.OnClickListener cancelLis = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        dialog.dismiss();
	    }
	};
	
	
	/**
	 * Combines cancel and dismiss so that one object can be registered for both events in
	 * showDialog.
	 */
	public interface DialogListener extends DialogInterface.OnCancelListener,DialogInterface.OnDismissListener{
		
	}
	
	public static void showDialog(Context context,String title,String message,String okStr,String noStr,final DialogInterface.OnClickListener okListen,final DialogInterface.OnClickListener noListen){
		// Defaults to a cancelable dialog with no extra cancel or dismiss listener.
		showDialog(context, title, message, okStr, noStr, okListen, noListen, true);
	}
	
	public static CustomAlertDialog.Builder showDialog(Context context,String title,String message,String okStr,String noStr,final DialogInterface.OnClickListener okListen,final DialogInterface.OnClickListener noListen,boolean iscance){
		return showDialog(context, title, message, okStr, noStr, okListen, noListen,iscance,null);
	}
	
	public static CustomAlertDialog.Builder showDialog(Context context,String title,String message,String okStr,String noStr,final DialogInterface.OnClickListener okListen,final DialogInterface.OnClickListener noListen,boolean iscance,DialogListener dialogLis){
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
		CustomAlertDialog dialog;
		builder.setCancelable(iscance).setTitle(title).setMessage(message).setPositiveButton(okStr, okListen).setNegativeButton(noStr, noListen);
		// The dialog object exists only once show() returns, so the cancel and dismiss listeners
		// can only be attached after this point.
		dialog = builder.show();
		
		if(dialogLis != null){
			dialog.setOnCancelListener(dialogLis);
			dialog.setOnDismissListener(dialogLis);
		}
		
		return builder;
    }

    /**
     * Fixes the list height to the sum of its rows plus dividers so it can sit fully expanded
     * inside a scrolling parent; for example, 3 rows of 40px with a 1px divider give 120 + 2 =
     * 122. The ListView must already have layout params.
     */
    public static ListView setUpSingleChoiceListView(ListView listView, Activity activity, BaseAdapter adapter,AdapterView.OnItemClickListener itemLis) {
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setCacheColorHint(Color.TRANSPARENT);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The divider height is read before setDivider(null) removes the dividers, so this space
        // stays in the height even though no divider is drawn.
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        // The first row starts checked, so a selection is already made before any click.
        listView.setItemChecked(0, true);
        if(itemLis != null)listView.setOnItemClickListener(itemLis);
        return listView;
    }
    
    /**
     * Same sizing and setup as the BaseAdapter overload, but wraps the strings in a RadioAdapter
     * first.
     */
    public static ListView setUpSingleChoiceListView(ListView listView, Activity activity, List<String> list,AdapterView.OnItemClickListener itemLis) {
    	RadioAdapter adapter = new RadioAdapter(activity, list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setCacheColorHint(Color.TRANSPARENT);
        
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams(); 
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.setDivider(null);//不显示条目的分割线
        listView.setAdapter(adapter);
        listView.setItemChecked(0, true);
        if(itemLis != null)listView.setOnItemClickListener(itemLis);
        return listView;
    }

    /**
     * Inflates a new row on every getView call, without reusing convertView; the root of the radio
     * item layout has to be a CheckedTextView or the cast fails.
     */
    public static class RadioAdapter extends BaseAdapter{

        private Context mContext;
        List<String> list = new ArrayList<String>();

        public RadioAdapter(Context mContext,List<String> list) {
            this.mContext=mContext;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }


        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckedTextView view = (CheckedTextView) View.inflate(mContext, R.layout.custom_list_item_radio, null);
            view.setText(list.get(position));
            return view;
        }
    }


    /**
     * Supplies the rows of the bottom popup; the last entry is always drawn in red.
     */
    public static class BottomPopupAdapter extends BaseAdapter{
    	
    	private List<String> list;
    	
    	private Context context;
    	
    	public BottomPopupAdapter(List<String> list,Context context){
    		this.list = list;
    		this.context = context;
    	}
    	
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(context, R.layout.phone_consult_item, null);
			TextView tv = (TextView) view.findViewById(R.id.checked_textview);
			if(position == list.size() - 1){
				tv.setTextColor(Color.RED);
			}
			tv.setText(list.get(position));
			return view;
		}
    	
    }
    
	/**
	 * The adapter is set before measuring because getListViewTrueHeight reads it. The popup is
	 * created hidden, restyled, and then shown 10px above the bottom of locationView's window; the
	 * item listener is attached after showing.
	 */
	public static PopupWindow showBottomPopupWindow(final Activity activity, ArrayList<String> list,AdapterView.OnItemClickListener listener, View locationView){
		
		PopupWindow popup = null;
		BottomPopupAdapter adapter = new BottomPopupAdapter(list, activity);
		
		ListView bottomView = new ListView(activity);
		bottomView.setAdapter(adapter);
		bottomView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
		// The popup is the window width minus 20px, so for example a 1080px window gives 1060.
		int w = WindowHelper.getInstance(activity).getWindowWidth()-20;
		
        popup = DialogUtils.showPopupDialog(activity,bottomView, w, DialogUtils.getListViewTrueHeight(bottomView), false,true);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		// 0XFFFFFF has a zero alpha byte, so this background is fully transparent; it replaces the
		// drawable set in showPopupDialog.
		popup.setBackgroundDrawable(new ColorDrawable(0XFFFFFF));
		popup.setFocusable(true);// 获取焦点
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				setAlpha(1f,activity);
			}
		});
		// The window is dimmed before the popup appears, and the dismiss listener above restores
		// full opacity however the popup is closed.
		setAlpha(0.5f,activity);
		popup.showAtLocation(locationView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
		if(listener != null){
			bottomView.setOnItemClickListener(listener);
		}
		return popup;
	}

	/**
	 * Row heights plus dividers plus the view's top and bottom padding, e.g. 4 rows of 50px with a
	 * 2px divider and no padding give 200 + 6 = 206. An adapter must be set.
	 */
	public static int getListViewTrueHeight(ListView listView){
		ListAdapter listAdapter = listView.getAdapter();
		int totalHeight = 0;
		for (int i = 0,len = listAdapter.getCount(); i < len; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
		return totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1))+listView.getPaddingBottom()+listView.getPaddingTop();
	}
	
	/**
	 * Changes the alpha of the whole activity window; 0.5 dims it behind a popup and 1 restores
	 * it.
	 */
	public static void setAlpha(float value, Activity activity) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = value;
		activity.getWindow().setAttributes(lp);
	}

}
