/*
 * Shows related medicines, one HashMap per row from the MyBaseAdapter superclass. Each row has a
 * picture, trade name, pack size, maker, an OTC or prescription corner badge, a current price and
 * an optional struck-through old price. Rows are reused through a Holder stored in the view tag.
 * getCharSequence and getResourceId together build a name followed by an inline badge image
 * through Html.fromHtml, looking up the image's drawable by field name in R.drawable.
 */
package com.jalriza.healthtree.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.widget.RoundImageView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

public class RelvantMedicineAdapter extends MyBaseAdapter {

	private Activity activity;

	public RelvantMedicineAdapter(List<HashMap<String, Object>> listData, Activity activity) {
		super(listData);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(activity, R.layout.item_relvant_medicine, null);
			holder.iv = (RoundImageView) convertView.findViewById(R.id.round_iv);
			holder.name = (TextView) convertView.findViewById(R.id.medicine_name);
			holder.pak = (TextView) convertView.findViewById(R.id.medicine_pak);
			holder.currentPrice = (TextView) convertView.findViewById(R.id.current_price);
			holder.oldPrice = (TextView) convertView.findViewById(R.id.old_price);
			holder.company = (TextView) convertView.findViewById(R.id.medicine_company);
			holder.money = (TextView) convertView.findViewById(R.id.money);
			holder.ivDrugsTypeCorner = (ImageView) convertView.findViewById(R.id.drugs_type_corner);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// 设置图片
		ImageUtils.loadImage(holder.iv, (String) map.get("pic"),R.drawable.relvant_medicine,R.drawable.relvant_medicine);

		String name = (String) map.get("trade_nm");

		String type = (String) map.get("medicine_type");
		// Only the exact string "0" counts as OTC. Any other value, null included, gets the
		// prescription corner.
		Boolean isOtc = "0".equals(type);

		if (isOtc) {
			holder.ivDrugsTypeCorner.setBackgroundResource(R.drawable.corner_otc);
		} else {
			holder.ivDrugsTypeCorner.setBackgroundResource(R.drawable.corner_prescription);
		}

		holder.name.setText(name);
		// If pack is missing, string concatenation shows the word null after the label.
		holder.pak.setText("规格：" + (String) map.get("pack"));

		holder.company.setText((String) map.get("medicine_maker"));

		String oldPrice = (String) map.get("oldPrice");
		// Only the exact string "0.0" counts as having no old price. Other values such as "0" or
		// "0.00" are shown struck through, with the money view made visible.
		Boolean isLine = !("0.0".equals(oldPrice));
		// 设置划线价格
		if (isLine) {
			holder.oldPrice.setText(oldPrice);
			holder.oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			holder.money.setVisibility(View.VISIBLE);
		} else {
			holder.oldPrice.setText("");
			holder.money.setVisibility(View.GONE);
		}

		// 设置现行价格
		holder.currentPrice.setText("¥ " + (String) map.get("reference_price"));

		return convertView;
	}

	@SuppressWarnings("unused")
	private CharSequence getCharSequence(String name, Boolean isOtc) {
		String showName;
		if (isOtc) {
			// The img src names reach the ImageGetter below as its source argument, which resolves
			// them to R.drawable ids by name.
			showName = name + " " + "<img src='otc_icon'/>";
		} else {
			showName = name + " " + "<img src='chufang_icon'/>";
		}

		CharSequence charSequence = Html.fromHtml(showName, new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				final Resources resources = activity.getResources();
				// source must name an existing drawable field, because getResourceId falls back to
				// 0 when none matches.
				Drawable drawable = resources.getDrawable(getResourceId(source));

				// Only a source named image3 is drawn at half its intrinsic size; for example, a
				// 40x40 drawable gets bounds 0,0 to 20,20.
				if (source.equals("image3")) {
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth() / 2,
							drawable.getIntrinsicHeight() / 2);
				} else {
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				}

				return drawable;
			}
		}, null);

		return charSequence;
	}

	// 根据资源名称获取对应的id
	public int getResourceId(String name) {
		int resId = 0;
		try {
			// Reflection reads the static int field of R.drawable with this name. get(null) works
			// because the field is static, and the boxed value is turned back into an int through
			// its string form.
			Field field = R.drawable.class.getField(name);
			String strId = field.get(null).toString();
			resId = Integer.parseInt(strId);
		} catch (Exception e) {
			// Any failure, such as no field with that name, yields 0.
			resId = 0;
		}
		return resId;
	}

	class Holder {
		RoundImageView iv;
		TextView name;
		TextView pak;
		TextView money;
		TextView currentPrice;
		TextView oldPrice;
		TextView company;
		ImageView ivDrugsTypeCorner;
	}
}
