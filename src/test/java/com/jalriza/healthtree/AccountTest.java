/*
 * Drives the app's account screens under Robolectric: registering, logging in, connecting to IM,
 * completing the profile, changing and recovering passwords, editing personal data and logging
 * out. Each test opens a screen directly or follows the intent the last screen started, types into
 * fields, clicks, and then checks toasts, the next started intent, the stored token and user, and
 * the IM connection status. Field checks made on the device answer with a toast at once, so they
 * are asserted right after the click. Back-end answers arrive later, so those assertions run
 * inside waitUntil. Codes sent by SMS or voice are read back with Backend.smsCode, which stays
 * null for a mobile that was refused.
 */
package com.jalriza.healthtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.domain.Patient;
import com.jalriza.healthtree.toolbox.DeviceUniqueUtil;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.view.BaseActivity;
import com.jalriza.healthtree.view.ChangePasswordActivity;
import com.jalriza.healthtree.view.FastLogInActivity;
import com.jalriza.healthtree.view.HomeActivity;
import com.jalriza.healthtree.view.LogInActivity;
import com.jalriza.healthtree.view.LogInPerfectActivity;
import com.jalriza.healthtree.view.LoginDataCollection;
import com.jalriza.healthtree.view.LoginNewAccountActivity;
import com.jalriza.healthtree.view.LoginNewAccountByUserNameActivity;
import com.jalriza.healthtree.view.PasswordRecoverActivity;
import com.jalriza.healthtree.view.PersonInfoActivity;
import com.jalriza.healthtree.view.ReInputVerificationCodeActivity;
import com.jalriza.healthtree.view.RegisterSuccessActivity;
import com.jalriza.healthtree.view.ResetPasswordActivity;
import com.jalriza.healthtree.view.SettingNewActivity;
import com.jalriza.healthtree.view.ShowProtocolActivity;
import com.jalriza.healthtree.view.YkhlogInActivity;
import com.jalriza.healthtree.widget.CNavigationBar;
import com.velnovex.hom.woa.widgets.wheelview.WheelView;

import io.rong.imkit.RCloudContext;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Accounts: register, log in, connect to IM, complete the profile, passwords, personal data, log out. */
public class AccountTest extends AppTestSupport {

	/** A mobile with no account in the seed. */
	private static final String NEW_PHONE = "13700000007";

	/**
	 * Runs before every test, so each test starts logged out; tests that need a session call logIn
	 * themselves.
	 */
	@Before
	public void loggedOut() {
		// the user and the request headers are kept in statics, which outlive a test's application
		BaseActivity.clearLoginInfo(RuntimeEnvironment.getApplication());
	}

	// ---- register

	@Test
	public void registerByMobileWithSmsCodeLeadsToTheProfile() {
		// Follows the real path: the login screen starts the register screen, which starts the
		// protocol screen; each step opens the intent the previous one started.
		LogInActivity login = open(LogInActivity.class);
		click(login, R.id.btnLoginNewAccount);
		LoginNewAccountActivity register = open(LoginNewAccountActivity.class, nextStarted());
		click(register, R.id.tvProtocol);
		Activity protocol = open(ShowProtocolActivity.class, nextStarted());
		assertTrue(text(protocol, R.id.tvContent).startsWith("健康树用户协议"));

		// The helper asks for an SMS code, types it with the password and submits; it returns the
		// intent started after a successful register.
		Intent next = registerByMobile(register, NEW_PHONE, "newpass1");
		assertEquals(LoginDataCollection.class.getName(), next.getComponent().getClassName());
		// A new account is logged in at once: a token is stored, and the same token is handed on
		// as the shstoken extra.
		assertFalse(token().isEmpty());
		assertEquals(token(), next.getStringExtra("shstoken"));
	}

	@Test
	public void registerChecksItsFieldsBeforeSending() {
		// An empty form is submitted again and again, and each toast names the first check that
		// still fails, so the order of these steps follows the order of the checks.
		LoginNewAccountActivity register = open(LoginNewAccountActivity.class);
		click(register, R.id.btnSubmit);
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		type(register, R.id.etLoginNewAccountName, "12345678901");
		click(register, R.id.btnSubmit);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		type(register, R.id.login_new_etVeriCode, "123456");
		click(register, R.id.btnSubmit);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(register, R.id.etLoginNewAccountPassword, "ab");
		// The agreement box starts ticked, so this click clears it and the submit is refused for
		// the agreement; the click below ticks it again.
		click(register, R.id.cbLoginNewAccountAgreeProtocol);
		click(register, R.id.btnSubmit);
		assertEquals("请阅读,并勾选同意\"康途网络使用协议\"", ShadowToast.getTextOfLatestToast());
		click(register, R.id.cbLoginNewAccountAgreeProtocol);
		click(register, R.id.btnSubmit);
		// The ticked box lets the mobile-format check run; this 11-digit number fails it.
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(register, R.id.etLoginNewAccountName, NEW_PHONE);
		click(register, R.id.btnSubmit);
		// With a valid mobile, the two-letter password fails the 6 to 16 character rule.
		assertEquals("密码须为6~16位字母或数字", ShadowToast.getTextOfLatestToast());
		// No screen was started by any of the refused submits.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void registerRefusesATakenMobileAndAWrongCode() {
		LoginNewAccountActivity register = open(LoginNewAccountActivity.class);
		type(register, R.id.etLoginNewAccountName, PHONE);
		click(register, R.id.btnGetVeriCode);
		// A mobile that already has an account is refused by the back end; the code button is
		// enabled again and no code is recorded for it.
		waitUntil("the refusal", () -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(register.findViewById(R.id.btnGetVeriCode).isEnabled());
		assertNull(Backend.smsCode(PHONE));

		// the voice code goes to the new mobile; a code other than it is refused
		type(register, R.id.etLoginNewAccountName, NEW_PHONE);
		click(register, R.id.tv_voice_verification_code);
		waitUntil("the voice code", () -> Backend.smsCode(NEW_PHONE) != null);
		// The code is typed only after the countdown has disabled the voice button, so the answer
		// to the code request has been handled first.
		waitUntil("the countdown", () -> !register.findViewById(R.id.tv_voice_verification_code).isEnabled());
		type(register, R.id.login_new_etVeriCode, wrong(Backend.smsCode(NEW_PHONE)));
		type(register, R.id.etLoginNewAccountPassword, "newpass1");
		click(register, R.id.btnSubmit);
		waitUntil("the refusal", () -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
		// The refused code leaves no token stored.
		assertEquals("", token());
	}

	@Test
	public void registerByUserNameWithThePictureCode() {
		LoginNewAccountActivity register = open(LoginNewAccountActivity.class);
		click(register, R.id.tvUserNameRegister);
		LoginNewAccountByUserNameActivity byName = open(LoginNewAccountByUserNameActivity.class, nextStarted());
		type(byName, R.id.etAccountName, "wang_wu");
		// The picture code is read from the back end only once the picture is shown; see
		// pictureCode.
		type(byName, R.id.etVeriCode, pictureCode(byName));
		type(byName, R.id.etPassword, "wangwu88");
		click(byName, R.id.btnSubmit);
		Intent next = nextStarted();
		assertEquals(LoginDataCollection.class.getName(), next.getComponent().getClassName());
		assertEquals(token(), next.getStringExtra("shstoken"));
	}

	@Test
	public void userNameMustFollowTheRulesBeFreeAndCarryTheRightPictureCode() {
		LoginNewAccountByUserNameActivity byName = open(LoginNewAccountByUserNameActivity.class);
		String code = pictureCode(byName);
		type(byName, R.id.etVeriCode, code);
		type(byName, R.id.etPassword, "wangwu88");
		// Each pair is a name and the toast for the rule it breaks: too short, a character that is
		// not a letter, digit or underscore, and no letter at all.
		String[][] refused = { { "abc", "请输入4-30位的用户名" }, { "wang-wu", "用户名只能由英文字母、数字、下划线组成" },
				{ "12345", "用户名请至少包含一个英文字母" } };
		for (String[] name : refused) {
			type(byName, R.id.etAccountName, name[0]);
			click(byName, R.id.btnSubmit);
			assertEquals(name[1], ShadowToast.getTextOfLatestToast());
		}
		type(byName, R.id.etAccountName, "zhangsan");
		click(byName, R.id.btnSubmit);
		// A name that passes the local rules but already belongs to an account is refused by the
		// back end, so this toast is awaited.
		waitUntil("the refusal", () -> "该用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));

		type(byName, R.id.etAccountName, "wang_wu");
		type(byName, R.id.etVeriCode, wrong(code));
		click(byName, R.id.btnSubmit);
		waitUntil("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", token());
	}

	@Test
	public void resendScreenAndRegisterSuccessScreen() {
		// Opened with an empty intent; the resend click toasts and then closes the screen.
		ReInputVerificationCodeActivity resend = open(ReInputVerificationCodeActivity.class, new Intent());
		click(resend, R.id.btnReSendVerificationCodeResend);
		assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
		assertTrue(resend.isFinishing());

		RegisterSuccessActivity success = open(RegisterSuccessActivity.class, new Intent());
		click(success, R.id.ivPrompt);
		// The prompt opens an instructions dialog, and its button closes it.
		Dialog instructions = ShadowDialog.getLatestDialog();
		assertTrue(instructions.isShowing());
		instructions.findViewById(R.id.btn).performClick();
		assertFalse(instructions.isShowing());
		click(success, R.id.ivStart);
		Intent start = nextStarted();
		assertEquals(LogInActivity.class.getName(), start.getComponent().getClassName());
		// The start button returns to the login screen with the findDoctor flag set.
		assertTrue(start.getBooleanExtra("findDoctor", false));
	}

	// ---- log in

	@Test
	public void passwordLoginConnectsToIm() {
		LogInActivity login = open(LogInActivity.class);
		type(login, R.id.etPhone, PHONE);
		type(login, R.id.etPassword, PASSWORD);
		click(login, R.id.btnLogIn);
		waitUntil("the login", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// A connection status of 0 is read here as connected; the IM user id is that of the
		// account that logged in.
		assertEquals(0, RCloudContext.getInstance().getCurrentConnStatus());
		assertEquals("10001", RCloudContext.getInstance().getRongIMClient().getCurrentUserId());
		assertEquals("张三", user().getName());
	}

	@Test
	public void fastLoginWithAVoiceCode() throws Exception {
		// The controller is kept so that the returned intent can be delivered to this same login
		// screen below.
		ActivityController<LogInActivity> shown = Robolectric.buildActivity(LogInActivity.class).setup();
		LogInActivity login = shown.get();
		((CNavigationBar) login.findViewById(R.id.cnb_titlebar)).getLlRight().performClick();
		FastLogInActivity fast = open(FastLogInActivity.class, nextStarted());
		type(fast, R.id.etPhone, PHONE);
		click(fast, R.id.tv_voice_verification_code);
		waitUntil("the voice code", () -> Backend.smsCode(PHONE) != null);
		type(fast, R.id.etVeriCode, Backend.smsCode(PHONE));
		click(fast, R.id.btnLogIn);
		waitUntil("the login", fast::isFinishing);
		Intent back = nextStarted();
		assertEquals(LogInActivity.class.getName(), back.getComponent().getClassName());
		// The fast-login screen sends the user back to the login screen and connects to IM with
		// the mobile's account.
		assertEquals(0, RCloudContext.getInstance().getCurrentConnStatus());
		assertEquals(PHONE, user().getMobile());
		// the login screen below takes the intent (single top, cleared to) and moves on
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, login.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
		// Delivers the returned intent to the login screen on top, which then finishes.
		shown.newIntent(back);
		assertTrue(login.isFinishing());
	}

	@Test
	public void fastLoginRefusesAWrongCode() {
		FastLogInActivity fast = open(FastLogInActivity.class);
		type(fast, R.id.etPhone, PHONE);
		click(fast, R.id.btnLogIn);
		// Without a code the login is refused locally, before any request.
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		click(fast, R.id.btnGetVeriCode);
		waitUntil("the code", () -> Backend.smsCode(PHONE) != null);
		waitUntil("the countdown", () -> !fast.findViewById(R.id.btnGetVeriCode).isEnabled());
		// the voice code keeps its own countdown
		click(fast, R.id.tv_voice_verification_code);
		waitForAnswers();
		// Moves the main looper on by 40 simulated seconds after the voice request; the SMS button
		// must still be disabled, so the voice request has not restarted or ended its countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertFalse(fast.findViewById(R.id.btnGetVeriCode).isEnabled());
		// Any code other than the one sent is refused by the back end, and the screen stays open.
		type(fast, R.id.etVeriCode, wrong(Backend.smsCode(PHONE)));
		click(fast, R.id.btnLogIn);
		waitUntil("the refusal", () -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", token());
		assertFalse(fast.isFinishing());
	}

	@Test
	public void partnerAccountLogsInAsItsPatient() {
		LogInActivity login = open(LogInActivity.class);
		click(login, R.id.tvYkhLogIn);
		// The partner login is started for a result; the same intent is passed back to the login
		// screen below.
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		YkhlogInActivity ykh = open(YkhlogInActivity.class, started.intent);
		type(ykh, R.id.etPhone, "ykh_lisi");
		type(ykh, R.id.etPassword, "wrong99");
		click(ykh, R.id.btnLogIn);
		// A wrong password for the partner account is refused by the back end.
		waitUntil("the refusal", () -> "药快好账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(ykh, R.id.etPassword, "ykh2024");
		click(ykh, R.id.btnLogIn);
		waitUntil("the login", ykh::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(ykh).getResultCode());
		assertEquals("李四", user().getName());

		// Delivering RESULT_OK to the login screen makes it finish, as after any other login.
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void thirdPartyButtonsLeaveTheUserLoggedOut() {
		LogInActivity login = open(LogInActivity.class);
		// None of the three third-party buttons logs in, closes the screen or starts another one.
		for (int id : new int[] { R.id.llWeixin, R.id.llWeibo, R.id.llQq }) {
			click(login, id);
		}
		assertEquals("", token());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void wechatSignInIsBoundToAMobileByCode() {
		// Profile data as the sign-in would hand it on; the openid and nickname are the fields
		// checked below, since the bound user takes the nickname as name.
		HashMap<String, Object> wechat = new HashMap<String, Object>();
		wechat.put("openid", "wx-openid-1");
		wechat.put("nickname", "小明");
		wechat.put("sex", "1");
		LogInPerfectActivity bind = open(LogInPerfectActivity.class,
				new Intent().putExtra("type", LogInPerfectActivity.WEIXIN).putExtra("data", wechat));
		click(bind, R.id.btnSubmit);
		// Submitting without a mobile is refused by the format check.
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.phone, NEW_PHONE);
		click(bind, R.id.sendmsg);
		waitUntil("the code", () -> Backend.smsCode(NEW_PHONE) != null);
		type(bind, R.id.msg, Backend.smsCode(NEW_PHONE));
		click(bind, R.id.btnSubmit);
		// A right code binds the sign-in to the new mobile, logs in and closes with RESULT_OK.
		waitUntil("the binding", bind::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
		assertEquals(NEW_PHONE, user().getMobile());
		assertEquals("小明", user().getName());
	}

	@Test
	public void bindingCodeThatCannotBeSentEndsTheCountdown() {
		LogInPerfectActivity bind = open(LogInPerfectActivity.class, new Intent().putExtra("type", LogInPerfectActivity.QQ));
		// A five-digit mobile passes the click and is refused only by the back end's answer.
		type(bind, R.id.phone, "12345");
		click(bind, R.id.sendmsg);
		// the countdown of 60 s is ended at once
		waitUntil("the refusal", () -> bind.findViewById(R.id.sendmsg).isEnabled());
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());

		// Without a type extra the binding screen finishes as soon as it is opened.
		assertTrue(open(LogInPerfectActivity.class).isFinishing());
	}

	// ---- complete the profile

	@Test
	public void profileCompletedAfterRegisteringThenImConnects() {
		Intent next = registerByMobile(open(LoginNewAccountActivity.class), NEW_PHONE, "newpass1");
		LoginDataCollection collect = open(LoginDataCollection.class, next);
		type(collect, R.id.info_name, "王五");
		click(collect, R.id.info_sex);
		// The sex dialog's second row shows one value on screen and is stored as "0", as asserted
		// at the end.
		chooseItem(dialogTitled("性别选择"), 1);
		assertEquals("女", text(collect, R.id.info_sex));
		click(collect, R.id.info_birthday);
		// Year item 90 is START_YEAR plus 90; month item 5 is the sixth month, written 06; day
		// item 14 is day 15. Year and month are set first, because each change rebuilds the day
		// wheel for that month and can move a day past the end back to the last day.
		Dialog picker = dialogTitled("设置日期时间");
		((WheelView) picker.findViewById(R.id.year)).setCurrentItem(1990 - 1900);
		((WheelView) picker.findViewById(R.id.month)).setCurrentItem(5);
		((WheelView) picker.findViewById(R.id.day)).setCurrentItem(14);
		// button1 confirms the picker and writes the formatted date into the birthday field.
		picker.findViewById(R.id.button1).performClick();
		assertEquals("1990-06-15", text(collect, R.id.info_birthday));
		type(collect, R.id.etHeight, "168");
		click(collect, R.id.btnNext);

		// Finishing the profile goes back to the login screen and connects to IM.
		assertEquals(LogInActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(0, RCloudContext.getInstance().getCurrentConnStatus());
		Patient user = user();
		assertEquals(NEW_PHONE, user.getMobile());
		assertEquals("王五", user.getName());
		assertEquals("0", user.getSex());
		assertEquals("1990-06-15", user.getBirthday());
		assertEquals("168", user.getHeight());
	}

	@Test
	public void profileNeedsTheStarredFieldsAndNoFutureBirthday() {
		logIn();
		LoginDataCollection collect = open(LoginDataCollection.class);
		click(collect, R.id.btnNext);
		// Nothing is filled, so the starred-fields check refuses.
		assertEquals("为方便医生更准确的判断您的病情,带*号的内容必须填写完整", ShadowToast.getTextOfLatestToast());
		type(collect, R.id.info_name, "张三");
		((TextView) collect.findViewById(R.id.info_birthday)).setText("2999-01-01");
		click(collect, R.id.btnNext);
		// Name and birthday are not enough; sex is still empty, so the same check refuses again.
		assertEquals("为方便医生更准确的判断您的病情,带*号的内容必须填写完整", ShadowToast.getTextOfLatestToast());
		click(collect, R.id.info_sex);
		chooseItem(dialogTitled("性别选择"), 0);
		click(collect, R.id.btnNext);
		// With every starred field filled, the birthday check runs next and refuses a future date.
		assertEquals("出生日期不能大于今天,请重新选择", ShadowToast.getTextOfLatestToast());
	}

	// ---- passwords

	@Test
	public void passwordRecoveredByCode() {
		LogInActivity login = open(LogInActivity.class);
		click(login, R.id.tvForgetPassword);
		PasswordRecoverActivity recover = open(PasswordRecoverActivity.class, nextStarted());
		type(recover, R.id.etPhoneNumber, PHONE);
		click(recover, R.id.btnGetVeriCode);
		waitUntil("the code", () -> Backend.smsCode(PHONE) != null);
		type(recover, R.id.etVeriCode, Backend.smsCode(PHONE));
		click(recover, R.id.btnNext);
		ResetPasswordActivity reset = open(ResetPasswordActivity.class, nextStarted());
		// The next button stays disabled until both new password fields are filled.
		assertFalse(reset.findViewById(R.id.btnResetPasswordNext).isEnabled());
		type(reset, R.id.etResetPassword_1, "found777");
		type(reset, R.id.etResetPassword_2, "found777");
		click(reset, R.id.btnResetPasswordNext);
		Intent back = nextStarted();
		assertEquals(LogInActivity.class.getName(), back.getComponent().getClassName());
		// The reset returns to the login screen with the resetPassword flag and a toast asking to
		// log in again.
		assertTrue(back.getBooleanExtra("resetPassword", false));
		assertEquals("密码修改成功，请重新登录", ShadowToast.getTextOfLatestToast());

		// The new password logs in through the login screen.
		assertTrue(logsIn(PHONE, "found777"));
	}

	@Test
	public void recoveryRefusesAnUnknownMobileAWrongCodeAndUnequalPasswords() {
		PasswordRecoverActivity recover = open(PasswordRecoverActivity.class);
		type(recover, R.id.etPhoneNumber, NEW_PHONE);
		click(recover, R.id.tv_voice_verification_code);
		// Recovery needs an existing account, so an unregistered mobile is refused even for a
		// voice code.
		waitUntil("the refusal", () -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
		type(recover, R.id.etPhoneNumber, PHONE);
		click(recover, R.id.tv_voice_verification_code);
		waitUntil("the voice code", () -> Backend.smsCode(PHONE) != null);
		type(recover, R.id.etVeriCode, wrong(Backend.smsCode(PHONE)));
		click(recover, R.id.btnNext);
		waitUntil("the refusal", () -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// The reset screen is opened directly with the phone and code extras that the recovery
		// screen would pass on.
		ResetPasswordActivity reset = open(ResetPasswordActivity.class,
				new Intent().putExtra("phone", PHONE).putExtra("veriCode", Backend.smsCode(PHONE)));
		type(reset, R.id.etResetPassword_1, "found777");
		type(reset, R.id.etResetPassword_2, "found778");
		click(reset, R.id.btnResetPasswordNext);
		// Two different new passwords are refused locally.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordChangedFromTheSettings() {
		logIn();
		SettingNewActivity settings = open(SettingNewActivity.class);
		click(settings, R.id.setting_center_password);
		ChangePasswordActivity change = open(ChangePasswordActivity.class, nextStarted());
		type(change, R.id.etOldPassword, PASSWORD);
		type(change, R.id.etNewPassword1, "changed88");
		type(change, R.id.etNewPassword2, "changed88");
		click(change, R.id.ibChangePassword);
		waitUntil("the change", change::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

		// After the change only the new password logs in.
		assertFalse(logsIn(PHONE, PASSWORD));
		assertTrue(logsIn(PHONE, "changed88"));
	}

	@Test
	public void passwordChangeNeedsTheRightOldPasswordAndANewOne() {
		logIn();
		ChangePasswordActivity change = open(ChangePasswordActivity.class);
		type(change, R.id.etOldPassword, PASSWORD);
		type(change, R.id.etNewPassword1, PASSWORD);
		type(change, R.id.etNewPassword2, PASSWORD);
		click(change, R.id.ibChangePassword);
		// A new password equal to the old one is refused locally, with no request.
		assertEquals("您所输入的新密码和原始密码相同,无需更改.", ShadowToast.getTextOfLatestToast());
		type(change, R.id.etOldPassword, "guess123");
		type(change, R.id.etNewPassword1, "changed88");
		type(change, R.id.etNewPassword2, "changed88");
		click(change, R.id.ibChangePassword);
		// A wrong old password is refused by the back end, and the screen stays open.
		waitUntil("the refusal", () -> "原始密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(change.isFinishing());
	}

	// ---- personal data

	@Test
	public void personalDataViewedAndEditedFromThePersonalTab() {
		logIn();
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.tab_person_info);
		// Earlier started intents are dropped so that nextStarted returns the screen the
		// personal-data row starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		click(home, R.id.person_info);
		PersonInfoActivity info = open(PersonInfoActivity.class, nextStarted());
		assertEquals(PHONE, text(info, R.id.info_phone));
		assertEquals("张三", text(info, R.id.info_name));
		assertEquals("zhangsan", text(info, R.id.info_nicheng));
		assertEquals("男", text(info, R.id.info_sex));
		// The screen shows the seeded account of the logged-in user.
		assertEquals("1980-05-12", text(info, R.id.info_birthday));

		type(info, R.id.info_nicheng, "zhangsan80");
		type(info, R.id.info_history, "高血压十年，每日服药控制");
		save(info);
		// The saved nickname is awaited on the stored user; the history is checked after it.
		waitUntil("the saved data", () -> "zhangsan80".equals(user().getUser()));
		assertEquals("个人信息修改成功!", ShadowToast.getTextOfLatestToast());
		assertEquals("高血压十年，每日服药控制", user().getHistory());
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		// the nickname is the user name to log in with
		assertTrue(logsIn("zhangsan80", PASSWORD));
	}

	@Test
	public void personalDataRulesForNicknameAndHistory() {
		logIn();
		PersonInfoActivity info = open(PersonInfoActivity.class);
		// Each pair is a nickname and the toast for the rule it breaks: Chinese characters, no
		// letter, fewer than four characters.
		String[][] refused = { { "张三abc", "昵称不能包含汉字" }, { "1234", "昵称须包含英文字母" }, { "ab1", "昵称不能少于4个字符" } };
		for (String[] nickname : refused) {
			type(info, R.id.info_nicheng, nickname[0]);
			save(info);
			assertEquals(nickname[1], ShadowToast.getTextOfLatestToast());
		}
		type(info, R.id.info_nicheng, "lisi");
		save(info);
		// A valid nickname passes, and then the history field is checked for its minimum length.
		assertEquals("病史不能少于10个字", ShadowToast.getTextOfLatestToast());
		// a nickname that another account holds is refused by the back end
		type(info, R.id.info_history, "高血压十年，每日服药控制");
		save(info);
		waitUntil("the refusal", () -> "该昵称已被使用".equals(ShadowToast.getTextOfLatestToast()));
		// The refused save leaves the stored user name unchanged.
		assertEquals("zhangsan", user().getUser());
	}

	// ---- log out

	@Test
	public void logoutEndsTheSessionAndTheImConnection() {
		logIn();
		String old = token();
		SettingNewActivity settings = open(SettingNewActivity.class);
		click(settings, R.id.setting_center_logout);
		waitUntil("the logout", settings::isFinishing);
		assertEquals("", token());
		// After logout the token is empty and the IM status is -1.
		assertEquals(-1, RCloudContext.getInstance().getCurrentConnStatus());

		// the back end no longer knows the old token
		SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).put("shstoken", old);
		BaseHttpTask.getHeaders(RuntimeEnvironment.getApplication()).clear();
		ChangePasswordActivity change = open(ChangePasswordActivity.class);
		type(change, R.id.etOldPassword, PASSWORD);
		type(change, R.id.etNewPassword1, "changed88");
		type(change, R.id.etNewPassword2, "changed88");
		click(change, R.id.ibChangePassword);
		waitUntil("the refusal", () -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- helpers

	/** Registers through the register screen with an SMS code; the screen the app goes on to. */
	private static Intent registerByMobile(LoginNewAccountActivity register, String mobile, String password) {
		type(register, R.id.etLoginNewAccountName, mobile);
		click(register, R.id.btnGetVeriCode);
		// The code is read only after the back end has recorded it, and typed only after the
		// countdown shows the app handled the answer.
		waitUntil("the code", () -> Backend.smsCode(mobile) != null);
		waitUntil("the countdown", () -> !register.findViewById(R.id.btnGetVeriCode).isEnabled());
		type(register, R.id.login_new_etVeriCode, Backend.smsCode(mobile));
		type(register, R.id.etLoginNewAccountPassword, password);
		click(register, R.id.btnSubmit);
		return nextStarted();
	}

	/** The code of the picture shown, once it is shown (the image loader may fetch it twice). */
	private static String pictureCode(LoginNewAccountByUserNameActivity byName) {
		ImageView picture = (ImageView) byName.findViewById(R.id.ivVerificationCode);
		// The wait ends only when the view holds a bitmap more than twice as wide as it is tall,
		// which is how the code picture is told apart from whatever the view shows before.
		waitUntil("the picture code", () -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() > 2 * ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
		// The back end files the picture code under "android " plus the device's unique info, and
		// smsCode reads it from there.
		return Backend.smsCode("android " + DeviceUniqueUtil.getDeviceUniqueInfo(byName));
	}

	/** Whether the login screen logs in with this name and password. */
	private static boolean logsIn(String name, String password) {
		// Clears the session and earlier toasts, so a non-null toast means this login got an
		// answer.
		BaseActivity.clearLoginInfo(RuntimeEnvironment.getApplication());
		ShadowToast.reset();
		LogInActivity login = open(LogInActivity.class);
		type(login, R.id.etPhone, name);
		type(login, R.id.etPassword, password);
		click(login, R.id.btnLogIn);
		// Login either finishes the screen or shows a toast; the result is whether it finished.
		waitUntil("the answer", () -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		return login.isFinishing();
	}

	private static void save(PersonInfoActivity info) {
		((CNavigationBar) info.findViewById(R.id.cnb_titlebar)).getLlRight().performClick();
		// Runs posted main-thread work, so a toast for a local refusal is there when the caller
		// checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void chooseItem(Dialog dialog, int position) {
		// The dialog's list sits as the first child of its custom frame; clicking by position
		// selects without a row view.
		ListView list = (ListView) ((FrameLayout) dialog.findViewById(R.id.custom)).getChildAt(0);
		list.performItemClick(null, position, position);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Patient user() {
		return BaseActivity.getUser(RuntimeEnvironment.getApplication());
	}

	/** Another code of the same length. */
	private static String wrong(String code) {
		// Returns a six-digit code that differs from the given one: all zeros unless the code is
		// all zeros, then all ones.
		return code.equals("000000") ? "111111" : "000000";
	}
}
