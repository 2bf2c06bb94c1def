/*
 * Drives the account screens end to end under Robolectric against the base class's server,
 * checking both what the screens show and what server.store holds afterwards. The static helpers
 * each perform one step. register fills page 1, reads the code the server stored for the phone and
 * completes page 2; login types the credentials and returns the next screen. Each test takes fresh
 * numbers from newPhone, so tests sharing the store don't collide. Steps that reach the server
 * wait with waitUntil before asserting.
 */
package com.beltevan.qingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.beltevan.qingyu.definewidget.activity.AddressActivity;
import com.beltevan.qingyu.definewidget.dialog.wheeldialog.Dialog_Wheel_one;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.server.Store;
import com.beltevan.qingyu.view.activity.EmailBindingActivity;
import com.beltevan.qingyu.view.activity.ForgetPwdActivity;
import com.beltevan.qingyu.view.activity.LoginActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.RegisterActivity;
import com.beltevan.qingyu.view.activity.UpdatePwd_ofOldPwdActivity;
import com.beltevan.qingyu.view.activity.UpdatePwd_ofPhoneActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs from the start screen: register with a code, log in by password and by QQ,
 * reset the password, and the screens that nothing starts yet.
 */
public class AccountTest extends AppTestBase {
	/**
	 * Shared by all tests in the JVM; each call takes the next value.
	 */
	private static int nextPhone = 0;

	static String newPhone() {
		// Zero-padded to four digits: 0 gives "13800000000" and 7 gives "13800000007"; from 10000
		// on, the number grows to 12 digits.
		return String.format("1380000%04d", nextPhone++);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Fills page 1 of the register screen, picking sex, birthday and area through their pickers. */
	private static void fillPage1(RegisterActivity register, String phone, String email, String pwd) {
		type(register, R.id.edt_email, email);
		type(register, R.id.edit_phoneNum, phone);
		type(register, R.id.edit_password, pwd);
		type(register, R.id.edit_password2, pwd);
		click(register, R.id.tbr_sex);
		// The sex picker opens as a dialog holding a list; item 1 is chosen, which the first test
		// reads back as sex 1.
		ListView sexes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		sexes.performItemClick(sexes.getChildAt(1), 1, 1);
		click(register, R.id.tbr_birthday);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 4 is May, stored as "1990-05-01".
		date.updateDate(1990, 4, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(register, R.id.tbr_address);
		// The area row starts AddressActivity for a result; the test builds that screen itself
		// from the same intent.
		Intent toAddress = shadowOf(register).getNextStartedActivity();
		AddressActivity address = Robolectric.buildActivity(AddressActivity.class, toAddress).setup().get();
		for (int row : new int[] {R.id.tbr_province, R.id.tbr_city, R.id.tbr_district}) {
			// The row is clicked again until a wheel dialog is showing; its confirm button then
			// takes the wheel's current entry, for province, city and district in that order.
			waitUntil(() -> {
				click(address, row);
				return ShadowDialog.getLatestDialog() instanceof Dialog_Wheel_one
						&& ShadowDialog.getLatestDialog().isShowing();
			});
			Dialog wheel = ShadowDialog.getLatestDialog();
			wheel.findViewById(R.id.textView_sure).performClick();
		}
		click(address, R.id.tv_title_right);
		// Hands the address screen's result back to the register screen as the answer to the
		// intent that started it, as the system would.
		shadowOf(register).receiveResult(toAddress, Activity.RESULT_OK, shadowOf(address).getResultIntent());
	}

	/** Registers through the app: page 1, the server's code, page 2; returns the login screen. */
	static LoginActivity register(String phone, String email, String pwd) {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fillPage1(register, phone, email, pwd);
		// Sends page 1; the server records a code for the phone, which the test reads straight
		// from the store.
		click(register, R.id.tv_title_right);
		waitUntil(() -> server.store.codes.containsKey(phone));
		type(register, R.id.edit_verifycode, server.store.codes.get(phone));
		click(register, R.id.btn_nextstep2);
		// Finishing marks a successful registration; next is then given the login screen as the
		// one expected.
		waitUntil(register::isFinishing);
		return next(register, LoginActivity.class);
	}

	static MainFinalActivity login(LoginActivity login, String account, String pwd) {
		type(login, R.id.edit_username, account);
		type(login, R.id.edit_pwd, pwd);
		click(login, R.id.button_login);
		waitUntil(login::isFinishing);
		return next(login, MainFinalActivity.class);
	}

	@Test
	public void registerThenLogInWithThePrefilledForm() {
		String phone = newPhone();
		LoginActivity login = register(phone, phone + "@mail.example", "secret1");
		assertEquals(phone, ((EditText) login.findViewById(R.id.edit_username)).getText().toString());
		Store.User user = server.store.userBy("phone", phone);
		assertEquals(1, user.sex);
		assertEquals("1990-05-01", user.birthday);
		assertEquals(10101, user.districtid);

		// Nothing is typed here: logging in with the form as left by registering shows that the
		// password was prefilled too.
		click(login, R.id.button_login);
		waitUntil(login::isFinishing);
		next(login, MainFinalActivity.class);
		SharedPreferences ucode = RuntimeEnvironment.getApplication().getSharedPreferences("user_ucode", Context.MODE_PRIVATE);
		// The code saved under current_ucode has to be a session that the server maps to the new
		// user's uid.
		assertEquals(user.uid, (long) server.store.sessions.get(ucode.getString("current_ucode", "")));
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("user_share", Context.MODE_PRIVATE)
				.getString("user_info", "").contains(phone));
	}

	@Test
	public void aRegisteredPhoneAndAWrongCodeAreRefused() {
		String phone = newPhone();
		register(phone, "a" + phone + "@mail.example", "secret1");

		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fillPage1(again, phone, "b" + phone + "@mail.example", "secret2");
		click(again, R.id.tv_title_right);
		// The server refuses the number at page 1, so the pager stays on page 0.
		waitUntil(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ViewPager) again.findViewById(R.id.viewpager_register)).getCurrentItem());

		String other = newPhone();
		RegisterActivity wrong = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fillPage1(wrong, other, other + "@mail.example", "secret1");
		click(wrong, R.id.tv_title_right);
		waitUntil(() -> server.store.codes.containsKey(other));
		// The "x" prefix makes the code differ from the stored one, whatever it is.
		type(wrong, R.id.edit_verifycode, "x" + server.store.codes.get(other));
		click(wrong, R.id.btn_nextstep2);
		waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(wrong.isFinishing());
		// The refused code must leave no user with that phone.
		assertNull(server.store.userBy("phone", other));
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() {
		String phone = newPhone();
		LoginActivity login = register(phone, phone + "@mail.example", "secret1");
		type(login, R.id.edit_pwd, "wrong-1");
		click(login, R.id.button_login);
		waitUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// No started screen means the login did not go through.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void anEmptyPasswordIsNotSent() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_username, "13899999999");
		int sessions = server.store.sessions.size();
		click(login, R.id.button_login);
		// Asserted at once, without waiting, because the empty check runs inside the click.
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		// Running whatever the click posted to the main looper first is what lets the unchanged
		// session count show that no login request reached the server.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(login.isFinishing());
		assertEquals(sessions, server.store.sessions.size());
	}

	@Test
	public void logInWithQq() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.button_login_other);
		waitUntil(login::isFinishing);
		next(login, MainFinalActivity.class);
		// The QQ login must leave the app's user both stored on the server and holding a session.
		long uid = com.beltevan.qingyu.common.MainApplication.getInstance().getUserInfo().getUid();
		assertNotNull(server.store.user(uid));
		assertTrue(server.store.sessions.containsValue(uid));
	}

	@Test
	public void resetThePasswordByCode() {
		String phone = newPhone();
		String email = phone + "@mail.example";
		LoginActivity login = register(phone, email, "oldpass1");
		click(login, R.id.tv_forgetPwd);
		UpdatePwd_ofPhoneActivity reset = next(login, UpdatePwd_ofPhoneActivity.class);
		assertEquals(login.getString(R.string.find_pwd),
				((TitelCustom) reset.findViewById(R.id.titelCustom)).tv_title_tv.getText().toString());
		type(reset, R.id.edit_email, email);
		click(reset, R.id.btn_getverifycode_repeat);
		// The reset code is keyed by the email, not by the phone.
		waitUntil(() -> server.store.codes.containsKey(email));
		type(reset, R.id.edit_verifycode, server.store.codes.get(email));
		type(reset, R.id.edit_new_pwd, "newpass1");
		type(reset, R.id.edit_new_pwd_repeat, "newpass1");
		click(reset, R.id.btn_modifypwd_sure);
		waitUntil(reset::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());

		type(login, R.id.edit_pwd, "oldpass1");
		click(login, R.id.button_login);
		// The old password has to be refused after the reset before the new one is used.
		waitUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		login(login, phone, "newpass1");
	}

	@Test
	public void theScreensThatNothingStartsYetDoWhatTheirCodeDoes() {
		String phone = newPhone();
		String email = phone + "@mail.example";
		register(phone, email, "secret1");
		EmailBindingActivity binding = Robolectric.buildActivity(EmailBindingActivity.class).setup().get();
		type(binding, R.id.edit_email, email);
		click(binding, R.id.btn_getverifycode_repeat);
		// The get-code button losing its click listener is taken as the sign that the request went
		// out.
		waitUntil(() -> !binding.findViewById(R.id.btn_getverifycode_repeat).hasOnClickListeners());
		type(binding, R.id.edit_verifycode, server.store.codes.get(email));
		((TitelCustom) binding.findViewById(R.id.titelCustom)).img_title_right.performClick();
		// The title's right image finishes the screen at once and returns the bound email.
		assertTrue(binding.isFinishing());
		assertEquals(email, shadowOf(binding).getResultIntent().getStringExtra("email"));

		ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
		type(forget, R.id.edit_phoneNum, phone);
		click(forget, R.id.tv_title_right);
		// For these two screens only the appearance of a dialog is checked.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		UpdatePwd_ofOldPwdActivity change = Robolectric.buildActivity(UpdatePwd_ofOldPwdActivity.class).setup().get();
		type(change, R.id.edit_old_pwd, "secret1");
		type(change, R.id.edit_new_pwd, "secret2");
		type(change, R.id.edit_new_pwd_repeat, "secret2");
		click(change, R.id.bar_right_textbutton);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

}
