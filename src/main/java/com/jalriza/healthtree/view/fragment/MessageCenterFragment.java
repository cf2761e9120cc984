/*
 * Shows unread message counts taken from RongIM: the system count on the message row and the
 * private plus group count on the my-questions row. The counts are read again on every onResume
 * and whenever any of the three broadcast actions arrives. The receiver is registered in
 * onCreateView and unregistered in onDestroyView, so it lives as long as the view it updates. Row
 * clicks open the system-message, counselling and my-questions screens.
 */
package com.jalriza.healthtree.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.view.HealthCounseLingActivity;
import com.jalriza.healthtree.view.MineQuizActivity;
import com.jalriza.healthtree.view.SystemMessageActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

/**
 * 消息中心: system messages, health counselling and my questions, with their unread counts. The
 * screens that read messages broadcast the actions below, and the counts are taken again.
 */
public class MessageCenterFragment extends Fragment implements View.OnClickListener {

	/**
	 * All three actions lead to the same full refresh, so it does not matter which one a sender
	 * uses.
	 */
	public static final String UN_READ_COUNT_ACTION = "com.jalriza.healthtree.view.MessageCenterFragment.unReadCountAction";
	public static final String UN_GROUP_READ_COUNT_ACTION = "com.jalriza.healthtree.view.MessageCenterFragment.unGroupReadCountAction";
	public static final String UN_SYS_MSG_READ_COUNT_ACTION = "com.jalriza.healthtree.view.MessageCenterFragment.unSysMsgReadCountAction";

	private TextView tvUnReadMsgCount;
	private TextView tvUnReadMyQuestionsCount;

	private final BroadcastReceiver unReadCountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showUnReadCount();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message_center, container, false);
		tvUnReadMsgCount = (TextView) view.findViewById(R.id.tvUnReadMsgCount);
		tvUnReadMyQuestionsCount = (TextView) view.findViewById(R.id.tvUnReadMyQuestionsCount);
		view.findViewById(R.id.rlMsgListTitle).setOnClickListener(this);
		view.findViewById(R.id.llMsgList).setOnClickListener(this);
		view.findViewById(R.id.rlMyQuestions).setOnClickListener(this);
		IntentFilter filter = new IntentFilter(UN_READ_COUNT_ACTION);
		filter.addAction(UN_GROUP_READ_COUNT_ACTION);
		filter.addAction(UN_SYS_MSG_READ_COUNT_ACTION);
		// Registered on the host activity. The unregister in onDestroyView must pair with this
		// call, or the receiver would outlive the TextViews it updates.
		getActivity().registerReceiver(unReadCountReceiver, filter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		showUnReadCount();
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(unReadCountReceiver);
		super.onDestroyView();
	}

	private void showUnReadCount() {
		RongIM im = RongIM.getInstance();
		// A null RongIM instance gives zero for both counts, which hides both badges.
		int system = im == null ? 0 : im.getUnreadCount(RongIMClient.ConversationType.SYSTEM);
		// Private and group unread counts are added; for example, 2 private and 3 group show 5.
		int questions = im == null ? 0 : im.getUnreadCount(RongIMClient.ConversationType.PRIVATE)
				+ im.getUnreadCount(RongIMClient.ConversationType.GROUP);
		showCount(tvUnReadMsgCount, system);
		showCount(tvUnReadMyQuestionsCount, questions);
	}

	private void showCount(TextView tv, int count) {
		// A count of zero or less hides the badge; the text is still set, so it is right when the
		// badge shows again.
		tv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		tv.setText(String.valueOf(count));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlMsgListTitle:
			startActivity(new Intent(getActivity(), SystemMessageActivity.class));
			break;
		case R.id.llMsgList:
			startActivity(new Intent(getActivity(), HealthCounseLingActivity.class));
			break;
		case R.id.rlMyQuestions:
			startActivity(new Intent(getActivity(), MineQuizActivity.class));
			break;
		default:
			break;
		}
	}
}
