/*
 * Builds the home screen from two values WelComeActivity stored in shared preferences: the
 * free-consultation text and the advert list as JSON. Each advert becomes a banner item, and one
 * with a url opens a web page on click. The other entries start their screens directly, except "my
 * doctors". That entry calls back into the host activity, if the host implements SwitchToMyDoctor,
 * to switch tabs.
 */
package com.jalriza.healthtree.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.view.AllDepartMentActivity;
import com.jalriza.healthtree.view.AppointmentActivity;
import com.jalriza.healthtree.view.CommonWebViewActivity;
import com.jalriza.healthtree.view.DoctorAndSickSearch;
import com.jalriza.healthtree.view.FreeConsultActivity;

import java.util.HashMap;
import java.util.List;

/**
 * 首页: the adverts and the free-consultation text that WelComeActivity stored ("adverJSON",
 * "freeTitle"), and the entries to search, free consultation, online experts, selected answers,
 * appointments and my doctors.
 */
public class MsgReminderFragment extends Fragment implements View.OnClickListener {

	/** The home activity switches to the "my doctor" tab. */
	public interface SwitchToMyDoctor {
		void switchNow();
	}

	/**
	 * Set in onAttach only when the host implements the interface; while it is null, the "my
	 * doctors" entry does nothing.
	 */
	private SwitchToMyDoctor switchToMyDoctor;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof SwitchToMyDoctor) {
			switchToMyDoctor = (SwitchToMyDoctor) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_msg_reminder, container, false);
		SharedPreferencesHelper shared = SharedPreferencesHelper.getInstance(getActivity());
		// An empty stored value keeps the text from the layout.
		String freeTitle = (String) shared.get("freeTitle", "");
		if (!TextUtils.isEmpty(freeTitle)) {
			((TextView) view.findViewById(R.id.tvFreeConsult)).setText(freeTitle);
		}
		showAdverts((LinearLayout) view.findViewById(R.id.banner), inflater, (String) shared.get("adverJSON", ""));
		for (int id : new int[] { R.id.rlSearch, R.id.free_consult, R.id.iv_home_expert, R.id.iv_home_ques_ans,
				R.id.iv_home_appointment, R.id.select_doctor }) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	@SuppressWarnings("unchecked")
	private void showAdverts(LinearLayout banner, LayoutInflater inflater, String json) {
		// Without stored advert JSON, the whole banner is hidden.
		if (TextUtils.isEmpty(json)) {
			banner.setVisibility(View.GONE);
			return;
		}
		// Parsed into raw maps; each field is read by key below with an empty-string default.
		List<HashMap> list = JSON.parseArray(json, HashMap.class);
		// Items are appended in list order to the banner of the layout just inflated, so each new
		// view starts from that layout's own content.
		for (final HashMap<String, Object> advert : list) {
			View item = inflater.inflate(R.layout.home_advert_item, banner, false);
			// "content" holds the image source; default_picture is given as the placeholder image.
			ImageUtils.loadImage((ImageView) item.findViewById(R.id.image), MethodUtils.getValueFormMap("content", "", advert),
					R.drawable.default_picture);
			((TextView) item.findViewById(R.id.title)).setText(MethodUtils.getValueFormMap("title", "", advert));
			// Declared final so the click listener can use it; an advert with an empty url gets no
			// click listener.
			final String url = MethodUtils.getValueFormMap("url", "", advert);
			if (!TextUtils.isEmpty(url)) {
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The page is passed as a map with "url" and "title" under the "data"
						// extra.
						HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("url", url);
						data.put("title", MethodUtils.getValueFormMap("title", "", advert));
						Intent intent = new Intent(getActivity(), CommonWebViewActivity.class);
						intent.putExtra("data", data);
						startActivity(intent);
					}
				});
			}
			banner.addView(item);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlSearch:
			startActivity(new Intent(getActivity(), DoctorAndSickSearch.class));
			break;
		case R.id.free_consult:
			startActivity(new Intent(getActivity(), FreeConsultActivity.class));
			break;
		case R.id.iv_home_expert:
			// The experts entry and the selected-answers entry open the same screen; only the
			// value under AllDepartMentActivity.key differs.
			startActivity(new Intent(getActivity(), AllDepartMentActivity.class).putExtra(AllDepartMentActivity.key,
					AllDepartMentActivity.ZXZJ));
			break;
		case R.id.iv_home_ques_ans:
			startActivity(new Intent(getActivity(), AllDepartMentActivity.class).putExtra(AllDepartMentActivity.key,
					AllDepartMentActivity.JXWD));
			break;
		case R.id.iv_home_appointment:
			startActivity(new Intent(getActivity(), AppointmentActivity.class));
			break;
		case R.id.select_doctor:
			// Only the host activity can switch tabs, so this fragment hands the request up
			// instead of starting a screen.
			if (switchToMyDoctor != null) {
				switchToMyDoctor.switchNow();
			}
			break;
		default:
			break;
		}
	}
}
