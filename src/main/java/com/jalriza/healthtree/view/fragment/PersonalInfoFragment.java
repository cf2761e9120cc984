/*
 * Toggles between the patient's details and the logged-out view each time the fragment resumes,
 * and routes entry taps. onCreateView registers this fragment as the one click listener for ten
 * views. onClick then opens settings at once, sends a logged-out user to LogInActivity, and sends
 * a logged-in user to the screen mapped to the tapped id.
 */
package com.jalriza.healthtree.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.domain.Patient;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.view.BaseActivity;
import com.jalriza.healthtree.view.LogInActivity;
import com.jalriza.healthtree.view.MineQuizActivity;
import com.jalriza.healthtree.view.MyCouponActivity;
import com.jalriza.healthtree.view.MyPatientRecordActivity;
import com.jalriza.healthtree.view.MyWalletActivity;
import com.jalriza.healthtree.view.OrderConsultActivity;
import com.jalriza.healthtree.view.PersonInfoActivity;
import com.jalriza.healthtree.view.PhoneConsultActivity;
import com.jalriza.healthtree.view.RemoteHealthActivity;
import com.jalriza.healthtree.view.SettingNewActivity;
import com.jalriza.healthtree.widget.CircleImageView;

/**
 * 个人中心: the logged-in patient's name, phone and photo (or the log-in entry), and the entries to
 * personal data, my questions, phone consultations, orders, records, wallet, coupons, remote
 * health and settings. Every entry but settings asks for a login first.
 */
public class PersonalInfoFragment extends Fragment implements View.OnClickListener {

	/**
	 * The inflated root, kept so onResume and later lookups search only this fragment's layout.
	 */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_personal_info, container, false);
		for (int id : new int[] { R.id.iv_setting, R.id.person_info, R.id.person_info_login, R.id.person_my_question,
				R.id.person_my_phone, R.id.person_my_order, R.id.person_my_record, R.id.person_wallet,
				R.id.person_center_myCoupon, R.id.person_remote_health }) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read on every resume, not once in onCreateView, so a login or logout made on another
		// screen shows when the user comes back.
		boolean logIn = AppEngine.hasLogIn();
		view.findViewById(R.id.person_info).setVisibility(logIn ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.person_info_no).setVisibility(logIn ? View.GONE : View.VISIBLE);
		if (logIn) {
			// Fetched only when logged in; the portrait falls back to rc_default_portrait.
			Patient user = BaseActivity.getUser(getActivity());
			((TextView) view.findViewById(R.id.person_name)).setText(user.getName());
			((TextView) view.findViewById(R.id.person_phone)).setText(user.getMobile());
			ImageUtils.loadImage((CircleImageView) view.findViewById(R.id.person_head_image), user.getPortrait(),
					R.drawable.rc_default_portrait);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_setting) {
			startActivity(new Intent(getActivity(), SettingNewActivity.class));
			return;
		}
		// Checked before the switch, so no mapped screen opens without a login; the login screen
		// gets firstLogIn false.
		if (!AppEngine.hasLogIn()) {
			startActivity(new Intent(getActivity(), LogInActivity.class).putExtra("firstLogIn", false));
			return;
		}
		// Stays null for ids with no case, such as person_info_login, so a logged-in tap on that
		// view starts nothing.
		Class<?> target = null;
		switch (v.getId()) {
		case R.id.person_info:
			target = PersonInfoActivity.class;
			break;
		case R.id.person_my_question:
			target = MineQuizActivity.class;
			break;
		case R.id.person_my_phone:
			target = PhoneConsultActivity.class;
			break;
		case R.id.person_my_order:
			target = OrderConsultActivity.class;
			break;
		case R.id.person_my_record:
			target = MyPatientRecordActivity.class;
			break;
		case R.id.person_wallet:
			target = MyWalletActivity.class;
			break;
		case R.id.person_center_myCoupon:
			target = MyCouponActivity.class;
			break;
		case R.id.person_remote_health:
			target = RemoteHealthActivity.class;
			break;
		default:
			break;
		}
		if (target != null) {
			startActivity(new Intent(getActivity(), target));
		}
	}
}
