/*
 * Shows the checkout for one of four doctor services and splits its price between a coupon, the
 * account balance and Alipay or WeChat. onCreate checks the intent map, dataOfPreloading derives
 * the labels and prices for the service type, and findView fills the static views and starts the
 * coupon request. Only when that request answers or fails does initData attach the click listeners
 * and apply the default split. The coupon listener and click handlers change mPriceFavorable and
 * balancePrice, and each setValues call derives actualPrice from them. Confirming hands the
 * choices to MyDoctorBuyService.
 */
package com.jalriza.healthtree.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.jalriza.healthtree.R;
import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Favorable;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.toolbox.DialogUtils;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.LogUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.jalriza.healthtree.widget.SelectDiscountView;
import com.jalriza.healthtree.wxpay.WxPayServise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPayDetailsActivity extends BaseActivity implements
		View.OnClickListener {

	private CNavigationBar cnb_titlebar;
	private ImageView imgDocIcon;
	private TextView tvDocName, tvAccouBalan, tvServicePrice, tvFavorable,
			tvServePrice, tvBalancePrice, tvConcessionsPrice, tvActualPrice,
			tvPayHide;
	private Button accountRb, rbAlipay, rbWechat, btSubmit;

	private RelativeLayout rlFavorableEntry;

	private LinearLayout llConsultHide;
	private SelectDiscountView mSelectDiscountView;

	/**
	 * Service type from the isFromType extra: 0 online consultation, 1 phone consultation, 2
	 * outpatient appointment, 3 consultation centre; -1 means the extra is absent and makes
	 * onCreate finish.
	 */
	private int BY_ACTIVITY_TYPE = -1;
	private HashMap<String, Object> toMeData;
	private String titleStr, payType, payTitleStr;
	/**
	 * mPriceServise is the service price, mPriceBalance the account balance, mPriceFavorable the
	 * chosen coupon's value, balancePrice the part of the balance applied, and actualPrice what
	 * remains for Alipay or WeChat.
	 */
	private double mPriceServise = 0.00, balancePrice = 0.00, actualPrice = 0.00
			, mPriceBalance = 0.00, mPriceFavorable = 0.00;
	/**
	 * Coupon category sent as the type parameter of the coupon request; types 0 and 3 share
	 * category 1.
	 */
	private int favoraType;
	/**
	 * Raw coupon maps from the response, cleared before they are refilled.
	 */
	private ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Parsed coupons headed by a "no coupon" entry with fee "0"; stays null until a response
	 * carries a list, which the coupon entry click checks.
	 */
	private ArrayList<Favorable> listFavorable;

	/**
	 * Coupon id sent as the coupon parameter; stays empty until the discount view reports a
	 * choice.
	 */
	private String payfavorUUid = "";
	// 电话咨询、门诊预约用
	private String payMobile = "", payImageBigUrls = "", payImageThumUrls = "",
			payDiseaseDesc = "";
	// 门诊预约独有
	private String payBuyTime = "";
	// 门诊预约默认空，读取Dname
	private String payTitleName = "", pName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BY_ACTIVITY_TYPE = getIntent().getIntExtra("isFromType", -1);
		toMeData = (HashMap<String, Object>) getIntent().getSerializableExtra(
				"data");
		// A missing map, a missing balance key, an empty mprice or a missing type closes the
		// screen before any layout is set, so the parsing in dataOfPreloading is never reached.
		if (null == toMeData || !toMeData.containsKey("balance")
				|| TextUtils.isEmpty((String) toMeData.get("mprice"))
				|| -1 == BY_ACTIVITY_TYPE) {
			LogUtils
					.showLog("this activity need a param typed with HashMap<String,Object>.");
			finish();
			return;
		}

		AppEngine.addPayActivity(this);
		setContentView(R.layout.activity_my_pay_detail);

		// Must run before findView, which displays the titles and prices set here.
		dataOfPreloading();

		findView();

	}

	private void dataOfPreloading() {
		switch (BY_ACTIVITY_TYPE) {
		case 0:
			titleStr = "购买在线咨询";
			// 在线咨询 优惠券查询类别 1
			favoraType = 1;
			payType = "telereference";
			payTitleStr = "--在线咨询服务";
			break;
		case 1:
			titleStr = "购买电话咨询";
			// 电话咨询 优惠券查询类别 2
			favoraType = 2;
			payType = "telecounsel";
			payTitleStr = "--电话咨询服务";

			payMobile = (String) toMeData.get("mobile");
			payImageBigUrls = (String) toMeData.get("imageBigUrls");
			payImageThumUrls = (String) toMeData.get("imageThumUrls");
			payDiseaseDesc = (String) toMeData.get("diseaseDesc");
			break;
		case 2:
			titleStr = "购买门诊预约";
			// 门诊预约 优惠券查询类别 3
			favoraType = 3;
			payType = "appointment_diagnosis";
			payTitleStr = "--门诊预约服务";

			payMobile = (String) toMeData.get("mobile");
			payBuyTime = (String) toMeData.get("buyTime");
			payDiseaseDesc = (String) toMeData.get("diseaseDesc");
			pName = (String) toMeData.get("pname");
			break;
		case 3:
			titleStr = "购买会诊服务";
			// 会诊 优惠券查询类别 1
			favoraType = 1;
			payType = "consultation";
			payTitleStr = "--购买会诊中心";
			payTitleName = "会诊服务";
			break;

		default:
			break;
		}

		// Example: mprice "50" and balance "30" give 50.0 and 30.0, the values that every later
		// split works from.
		mPriceServise = Double.parseDouble((String) toMeData.get("mprice"));
		mPriceBalance = Double.parseDouble((String) toMeData.get("balance"));
		// Type 3 keeps the fixed name set in its case; the other types show dname from the map.
		if (BY_ACTIVITY_TYPE != 3)
			payTitleName = (String) toMeData.get("dname");
	}

	private void findView() {
		cnb_titlebar = (CNavigationBar) findViewById(R.id.cnb_titlebar);

		imgDocIcon = (ImageView) findViewById(R.id.person_head);

		tvDocName = (TextView) findViewById(R.id.tv_my_doctor_buy_tel_name);
		tvServicePrice = (TextView) findViewById(R.id.tv_service_price);
		rlFavorableEntry = (RelativeLayout) findViewById(R.id.favorable_rl);
		tvFavorable = (TextView) findViewById(R.id.tv_favorable_price);

		accountRb = (Button) findViewById(R.id.rb_account_select);
		rbAlipay = (Button) findViewById(R.id.rb_alipay_select);
		rbWechat = (Button) findViewById(R.id.rb_wechat_select);

		tvServePrice = (TextView) findViewById(R.id.serve_price_tv);
		tvBalancePrice = (TextView) findViewById(R.id.balance_price_tv);
		tvConcessionsPrice = (TextView) findViewById(R.id.concessions_price_tv);
		tvActualPrice = (TextView) findViewById(R.id.actual_price_tv);
		llConsultHide = (LinearLayout) findViewById(R.id.ll_onlinc_hide);

		btSubmit = (Button) findViewById(R.id.btnConfirmPay);
		tvAccouBalan = (TextView) findViewById(R.id.tv_my_doctor_buy_account_name);
		tvPayHide = (TextView) findViewById(R.id.tv_pay_hide);

		/** 应用初始值 */
		if (BY_ACTIVITY_TYPE != 3) {
			imgDocIcon.setVisibility(View.VISIBLE);
			ImageUtils.loadImage(imgDocIcon, (String) toMeData.get("docIcon"),
					R.drawable.doctor);
		} else {
			imgDocIcon.setVisibility(View.GONE);
		}
		if (BY_ACTIVITY_TYPE == 3 || BY_ACTIVITY_TYPE == 0)
			tvPayHide.setText(getResources().getString(
					R.string.doc_buy_hide_info));
		if (BY_ACTIVITY_TYPE == 1 || BY_ACTIVITY_TYPE == 2)
			tvPayHide.setText(getResources().getString(
					R.string.doc_buy_hide_info_tv2));

		tvDocName.setText(payTitleName);
		// Doubles are joined into the text as they are, so a balance of 30 shows as 30.0.
		tvAccouBalan.setText("账户余额" + mPriceBalance + "元");
		tvServicePrice.setText(mPriceServise + "元/次");
		tvServePrice.setText(mPriceServise + "元");
		cnb_titlebar.setCenterText(titleStr);

		// Listeners are attached only from this request's callbacks, so the buttons do nothing
		// until the coupon request finishes.
		getFavorableInfo();

	}

	/**
	 * Called from the coupon request's response or error. It wires the click listeners, hooks the
	 * discount view when one was built, and then applies the default balance split.
	 */
	private void initData() {
		accountRb.setOnClickListener(this);
		rbAlipay.setOnClickListener(this);
		rbWechat.setOnClickListener(this);
		btSubmit.setOnClickListener(this);
		rlFavorableEntry.setOnClickListener(this);

		// 优惠券请求失败时没有选择框
		if (mSelectDiscountView != null) {
			mSelectDiscountView
					.setValueChangeListener(new SelectDiscountView.ValueChangeListener() {

						@Override
						public void numOf(String price, String info, String favorable) {
							// A price of "0", which the prepended entry carries, shows its text
							// alone and restores the default split. That reselects the balance, so
							// the branches below apply it again.
							if (price.equals("0")) {
								tvFavorable.setText(info);
								setViewDateDefult();
							} else {
								tvFavorable.setText(price + info);
							}

							// Parsed only after the reset above, so the reset still ran with the
							// previous coupon value; the setValues call at the end redraws the
							// totals with the new one.
							mPriceFavorable = Double.parseDouble(price);

							payfavorUUid = favorable;

							// 优惠券价格大于服务单价
							if (mPriceFavorable >= mPriceServise) {
								balancePrice = 0.00;
								// 全额抵用时支付按钮全部取消
								rbAlipay.setSelected(false);
								rbWechat.setSelected(false);
								accountRb.setSelected(false);
							} else if (mPriceServise > mPriceBalance) {
								// 账户余额小于单价
								if (accountRb.isSelected()) {
									// Balance is capped both by what is held and by what the
									// coupon leaves: service 50, balance 30, coupon 10 gives
									// min(30, 40) = 30 applied and 10 left.
									balancePrice = Math.min(mPriceBalance, mPriceServise - mPriceFavorable);
								} else {
									balancePrice = 0.00;
								}
							} else {
								// 账户余额大于单价
								if (accountRb.isSelected()) {
									// The balance covers the rest: service 50, balance 80, coupon
									// 10 applies 40 and leaves actualPrice at 0.
									balancePrice = mPriceServise - mPriceFavorable ;
								} else {
									balancePrice = 0.00;
								}
							}
							setValues();
						}
					});
		}

		// Runs even when no discount view exists, so a failed coupon request still gets the
		// default split.
		setViewDateDefult();
	}


	/**
	 * 有余额时默认选中余额并用余额抵用
	 */
	private void setViewDateDefult() {
		// Both amounts are reset first, so with no balance or a free service nothing is applied.
		// Example: service 50 with balance 30 applies 30, and with balance 80 applies 50. The
		// coupon value is not subtracted here.
		balancePrice = 0.00;
		actualPrice = 0.00;
			if (mPriceServise > 0 && mPriceBalance > 0) {
				accountRb.setSelected(true);
				if (mPriceServise >= mPriceBalance) {
					balancePrice = mPriceBalance;
				} else {
					balancePrice = mPriceServise;
				}
			}
		setValues();
	}

	private void setValues() {
		// Example: 50 - 10 coupon - 30 balance = 10. Only a positive result goes through
		// MethodUtils.decimalRoundHalfUp; a negative one, as when a coupon exceeds the price, is
		// clamped to 0.
		actualPrice = mPriceServise - mPriceFavorable - balancePrice;
		if( actualPrice > 0)
			actualPrice = MethodUtils.decimalRoundHalfUp(actualPrice);
		if (actualPrice < 0) {
			actualPrice = 0.00;
		}
		// Deductions get a leading minus only when non-zero, so an unused coupon reads "0.0元"
		// rather than "-0.0元".
		if (mPriceFavorable > 0) {
			tvConcessionsPrice.setText("-" + mPriceFavorable + "元");
		} else {
			tvConcessionsPrice.setText(mPriceFavorable + "元");
		}
		if (balancePrice > 0) {
			tvBalancePrice.setText("-" + balancePrice + "元");
		} else {
			tvBalancePrice.setText(balancePrice + "元");
		}
		tvActualPrice.setText(actualPrice + "元");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.favorable_rl:
			// A free service opens no picker. The list size includes the prepended entry, so any
			// response with at least one coupon passes the size check.
			if (mPriceServise == 0) {
				toast("不需要使用优惠券");
			} else {
				if (listFavorable != null && listFavorable.size() > 0) {
					mSelectDiscountView.showAtLocation(
							(View) findViewById(R.id.cnb_titlebar),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
							0);
				} else {
					toast("暂无可用的优惠券");
				}
			}
			break;
		case R.id.rb_account_select:
			// Selecting the balance applies the smaller of the balance and the current
			// actualPrice, e.g. 30 held against 20 owed applies 20. With nothing owed or no
			// balance, the button stays off. Selecting it also clears Alipay and WeChat, even when
			// some amount still remains.
			if (accountRb.isSelected()) {
				accountRb.setSelected(false);
				balancePrice = 0.00;
			} else {
				if (0 < mPriceBalance) {
					if (actualPrice > 0) {
						if (mPriceBalance <= actualPrice) {
							balancePrice = mPriceBalance;
						} else {
							balancePrice = actualPrice;
						}
						accountRb.setSelected(true);
						rbAlipay.setSelected(false);
						rbWechat.setSelected(false);
					} else {
						accountRb.setSelected(false);
					}
				} else {
					accountRb.setSelected(false);
				}
			}
			setValues();
			break;
		case R.id.rb_alipay_select:
			if (rbAlipay.isSelected()) {
				rbAlipay.setSelected(false);
			} else {
				// While an amount remains, Alipay simply replaces WeChat. When nothing remains but
				// a selected balance exceeds the price, the balance is released so Alipay pays the
				// whole amount; in any other case the click changes nothing.
				if (actualPrice > 0) {
					rbAlipay.setSelected(true);
					rbWechat.setSelected(false);
				} else {
					if (accountRb.isSelected() && (mPriceBalance > mPriceServise)) {
						accountRb.setSelected(false);
						rbAlipay.setSelected(true);
						rbWechat.setSelected(false);
						balancePrice = 0.00;
					}
				}
			}
			setValues();
			break;
		case R.id.rb_wechat_select:
			WxPayServise mWxPayServise = new WxPayServise(MyPayDetailsActivity.this);
			// Checked before any selection change, so on an unsupported device the click returns
			// without touching the selection or the totals.
			if (!mWxPayServise.isSupportPay()) {
				toast("抱歉，您尚未安装微信或者微信版本过低，请检查后再试");
				return;
			}
			if (rbWechat.isSelected()) {
				rbWechat.setSelected(false);
			} else {
				if (actualPrice > 0) {
					rbAlipay.setSelected(false);
					rbWechat.setSelected(true);
				} else {

					// Same switch as for Alipay: a balance larger than the price is released so
					// WeChat pays the whole amount.
					if (accountRb.isSelected() && (mPriceBalance > mPriceServise)) {
						rbWechat.setSelected(true);
						accountRb.setSelected(false);
						rbAlipay.setSelected(false);
						balancePrice = 0.00;
					}
				}

			}
			setValues();
			break;
		case R.id.btnConfirmPay:
			goToSubmit();
			break;
		default:
			break;
		}
	}

	private void goToSubmit() {

		// Birthday, name and sex must all be on the profile before buying; otherwise the profile
		// dialog opens and nothing is submitted.
		if (TextUtils.isEmpty(getUser_2().getBirthday())
				|| TextUtils.isEmpty(getUser_2().getName())
				|| TextUtils.isEmpty(getUser_2().getSex())) {
			showCollectionDataDialog();
		} else {
			// An amount left to pay needs Alipay or WeChat. When actualPrice is 0 the purchase
			// goes ahead, and isWxPay follows only the WeChat selection.
			if (actualPrice > 0 && !rbWechat.isSelected() && !rbAlipay.isSelected()) {
				toast("请选择一种支付方式进行支付");
				return;
			}

			 if (rbWechat.isSelected()) {
				 startPayPage(true);
			 }else{
			 	startPayPage(false);
			 }
		}

	}

	private void getFavorableInfo() {
		// Listeners are wired from both callbacks, so the page becomes usable whether or not
		// coupons load.
		requestFactory.raiseRequest(true, new BaseHttpTask() {

			@Override
			public void onResponse(Object shs) {
				if (shs instanceof ShsResult) {
					ShsResult result = (ShsResult) shs;
					if (result.isRet()) {
						HashMap<String, Object> data = (HashMap<String, Object>) result
								.getData();
						listData.clear();
						Object obj = data.get("list");

						// Only a list under "list" builds the discount view; any other response
						// leaves mSelectDiscountView null.
						if (obj instanceof List) {
							ArrayList<HashMap<String, Object>> map = (ArrayList<HashMap<String, Object>>) data
									.get("list");
							listData.addAll(map);
							// The maps are converted to JSON text with fastjson and read back as
							// Favorable objects.
							String jsonStr = JSON.toJSONString(listData);
							listFavorable = (ArrayList<Favorable>) JSON
									.parseArray(jsonStr, Favorable.class);

							// The "no coupon" entry goes first, with an empty couponId and fee
							// "0", and the discount listener treats that fee as a reset.
							if (null != listFavorable && listFavorable.size() > 0) {
								Favorable mFavorable = new Favorable();
								mFavorable.setCouponId("");
								mFavorable.setFee("0");
								mFavorable.setTitle("不使用");
								listFavorable.add(0, mFavorable);
							} else {
								tvFavorable.setText("无可用");
							}
							// Built even for an empty list; the coupon click then still shows the
							// no-coupon toast.
							mSelectDiscountView = new SelectDiscountView(
									mActivity, listFavorable);
						}
					}
				}
				initData();
			}

			@Override
			public void onError(VolleyError error) {
				super.onError(error);
				initData();
			}

			@Override
			public String getUrl() {
				return "https://api.clinic-service.example/healthtree-patient/coupons/canUseList/1/10.json";
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				HashMap<String, String> param = new HashMap<String, String>();
				// favoraType as text, e.g. "1" for online consultation and for the consultation
				// service.
				param.put("type", favoraType + "");
				return param;
			}

		});
	}

	private void showCollectionDataDialog() {
		DialogUtils.showDialog(this, "请完善个人信息",
				"购买服务之前，您需要先完善您的基本资料，以便医生准确分析您的病情。", "确定", "取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(MyPayDetailsActivity.this,
								LoginDataCollection.class);
						// The beforeBuy flag goes to the profile screen, which is started with
						// request code 0.
						intent.putExtra("beforeBuy", true);
						startActivityForResult(intent, 0);
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
	}


	/**
	 * 跳转购买服务支付页面
     */
	private void startPayPage(Boolean isWxPay) {
		Intent intent = new Intent(MyPayDetailsActivity.this,
				MyDoctorBuyService.class);
		HashMap<String, String> params = new HashMap<String, String>();
		// payTitleName followed by payTitleStr, e.g. "会诊服务--购买会诊中心" for type 3.
		params.put("subject", payTitleName + "" + payTitleStr);
		params.put("itemid", (String) toMeData.get("mid"));
		// 服务原价
		params.put("fee", (String) toMeData.get("mprice"));

		/*具体支付服务标识*/
		params.put("type", payType);
		/*是否使用余额*/
		params.put("balance", accountRb.isSelected() + "");
		// 电话咨询、门诊预约用
		params.put("mobile", payMobile);
		// 优惠券UUid
		params.put("coupon", payfavorUUid);
		// 电话咨询独有
		params.put("imageBigUrls", payImageBigUrls);
		params.put("imageThumUrls", payImageThumUrls);
		params.put("diseaseDesc", payDiseaseDesc);
		// 门诊预约独享
		params.put("buyTime", payBuyTime);
		params.put("doctorId", (String) toMeData.get("doctorId"));
		params.put("name", pName);

		// The map carries the original price together with the coupon id and a "true"/"false"
		// balance flag, not the reduced amount. Fields that the type's case never sets keep their
		// empty defaults.
		intent.putExtra("buy_service_pay_page", params);
		// True only when WeChat is selected; every other case, including nothing left to pay,
		// passes false.
		intent.putExtra("payType", isWxPay);
		startActivity(intent);
	}

}
