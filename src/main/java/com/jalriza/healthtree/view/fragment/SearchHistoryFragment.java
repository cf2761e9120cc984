package com.jalriza.healthtree.view.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.SearchOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史
 * <p>
 * Lists earlier search terms, newest first, kept on the device through SearchOpenHelper. When
 * there is any history the last row clears it. Tapping a term, or a new search passed to
 * onSearch, hands the term to the OnSearchHistoryToResultListener.
 */
public class SearchHistoryFragment extends Fragment {
	private static final String DB_NAME = "famousdoctorsearchhistory";
	private static final String T_NAME = "searchhistory";

	private ListView lvSearchHistory;
	/**
	 * Stored terms, newest first, plus the clear entry as the last item when not empty.
	 */
	private List<String> historyList = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private SearchOpenHelper helper;
	private OnSearchHistoryToResultListener onSearchHistoryToResultListener;

	/**
	 * Receives the term to search for, from a history tap or from onSearch.
	 */
	public interface OnSearchHistoryToResultListener {
		void onSearchHistoryListener(String content);
	}

	public void setOnSearchHistoryToResultListener(OnSearchHistoryToResultListener listener) {
		this.onSearchHistoryToResultListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new SearchOpenHelper(getActivity(), DB_NAME, null, 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search_history, container, false);
		lvSearchHistory = (ListView) view.findViewById(R.id.lv_search_history);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				android.R.id.text1, historyList);
		lvSearchHistory.setAdapter(adapter);
		lvSearchHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The last row is the clear entry, present only when there is history.
				if (position == historyList.size() - 1) {
					helper.getWritableDatabase().delete(T_NAME, null, null);
					loadHistory();
				} else if (onSearchHistoryToResultListener != null) {
					onSearchHistoryToResultListener.onSearchHistoryListener(historyList.get(position));
				}
			}
		});
		loadHistory();
		return view;
	}

	/**
	 * Stores content as the newest term (an equal older entry is removed first) and passes it on to
	 * the listener to search.
	 */
	public void onSearch(String content) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(T_NAME, "searchData = ?", new String[] { content });
		ContentValues values = new ContentValues();
		values.put("searchData", content);
		db.insert(T_NAME, null, values);
		if (adapter != null) {
			loadHistory();
		}
		if (onSearchHistoryToResultListener != null) {
			onSearchHistoryToResultListener.onSearchHistoryListener(content);
		}
	}

	/**
	 * Rereads the stored terms, newest first (highest _id), into the list.
	 */
	private void loadHistory() {
		historyList.clear();
		Cursor cursor = helper.getReadableDatabase().query(T_NAME, new String[] { "searchData" }, null, null,
				null, null, "_id desc");
		while (cursor.moveToNext()) {
			historyList.add(cursor.getString(0));
		}
		cursor.close();
		if (historyList.size() > 0) {
			historyList.add(getString(R.string.clear_search_history));
		}
		adapter.notifyDataSetChanged();
	}
}
