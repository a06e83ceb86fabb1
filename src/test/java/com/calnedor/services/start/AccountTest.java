/*
 * Drives the account screens under Robolectric. Each test builds an activity, types into its
 * fields and clicks a button, then builds the next activity from the intent that the click
 * started. Every click goes through click, which calls runTasks before the test reads toasts,
 * intents, Applications.preferenceStore or the Backend tables. Outcomes are checked in three
 * places: the started intent and its extras, the values kept in the preference store, and the rows
 * in the Backend tables. After each test, zeroScreens passes three screen classes to the zero
 * helper.
 */
package com.calnedor.services.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.calnedor.services.R;
import com.calnedor.services.TestSupport;
import com.calnedor.services.activity.LunchActivity;
import com.calnedor.services.activity.myBooking.MyBookingListActivity;
import com.calnedor.services.activity.register.RegisterActivity;
import com.calnedor.services.activity.register.RegisterGetPassActivity;
import com.calnedor.services.activity.register.RegisterNextActivity;
import com.calnedor.services.activity.register.RegisterSetPassActivity;
import com.calnedor.services.activity.register.RegisterSuccessActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.UserModel;
import com.calnedor.stub.server.AccountApi;
import com.calnedor.stub.server.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, reset a forgotten password, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TestSupport {

    /**
     * Runs after every test and hands zero the login, forgotten-password and home screen classes,
     * which are the screens these tests build.
     */
    @After
    public void zeroScreens() {
        zero(RegisterActivity.class, RegisterGetPassActivity.class, LunchActivity.class);
    }

    /**
     * Removes and returns the next intent the activity started, so two calls in a row return
     * successive intents; it returns null once none is left.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Runs pending tasks right after the click, so the toast or intent the click produces can be
     * read as soon as this returns.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        runTasks();
    }

    /**
     * Returns only the latest toast, so each step can check only the last message it produced.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerWithPhoneCodeAndPassword() {
        // Registration starts on the login screen: its register_new click starts the intent that
        // the form below is built from.
        RegisterActivity login = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        click(login, R.id.register_new);
        RegisterNextActivity reg = Robolectric.buildActivity(RegisterNextActivity.class, next(login)).setup().get();
        type(reg, R.id.register_next_phone, "13800000002");
        // Asks the backend for a code for the typed phone; the code is read back with
        // AccountApi.lastCode instead of being fixed in the test.
        click(reg, R.id.register_next_get_verify);
        assertEquals("验证码已发送", toast());
        type(reg, R.id.register_next_pass, "secret1");
        type(reg, R.id.register_next_pass_conf, "secret1");
        type(reg, R.id.register_next_verify, AccountApi.lastCode("13800000002"));
        click(reg, R.id.register_next_reg_btn);

        // The success screen gets code "no", the phone and the region, and the stored address
        // joins the country prefix and the phone: 86 and 13800000002 give 86-13800000002.
        Intent success = next(reg);
        assertEquals(RegisterSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("no", success.getStringExtra("code"));
        assertEquals("13800000002", success.getStringExtra("phone"));
        assertEquals("中国", success.getStringExtra("region"));
        // A successful registration also finishes the login screen that opened the form.
        assertTrue(login.isFinishing());
        UserModel user = Applications.preferenceStore.get("usermodel");
        assertEquals("86-13800000002", user.getAddress());
        assertEquals("secret1", Applications.preferenceStore.get("ch_pass"));
        // The uid kept in the store must match a row that now exists in the users table.
        assertNotNull(Backend.table("users").find((String) Applications.preferenceStore.get("uid")));
    }

    @Test
    public void registerStopsAtTheFirstBadFieldAndAtAWrongCode() {
        RegisterNextActivity reg = Robolectric.buildActivity(RegisterNextActivity.class).setup().get();
        // Each row holds phone, password, confirmation, code and the expected toast, and each row
        // fills one more field correctly, so the toast names the first field that still fails:
        // 1380000 is too short and 1380000000a has 11 characters but a letter, so both get the
        // format message.
        String[][] steps = {
                {"", "", "", "", "请输入手机号"},
                {"1380000", "", "", "", "手机号格式不正确"},
                {"1380000000a", "", "", "", "手机号格式不正确"},
                {"13800000002", "123", "", "", "密码至少6位"},
                {"13800000002", "secret1", "secret2", "", reg.getString(R.string.error_confirm_password)},
                {"13800000002", "secret1", "secret1", "", "请输入验证码"},
                {"13800000002", "secret1", "secret1", "000000", "验证码错误"}};
        // One activity serves every row, so each row retypes all four fields, blanks included.
        for (String[] s : steps) {
            type(reg, R.id.register_next_phone, s[0]);
            type(reg, R.id.register_next_pass, s[1]);
            type(reg, R.id.register_next_pass_conf, s[2]);
            type(reg, R.id.register_next_verify, s[3]);
            click(reg, R.id.register_next_reg_btn);
            assertEquals(s[4], toast());
        }
        ((CheckBox) reg.findViewById(R.id.register_next_check)).setChecked(false);
        // With the agreement box unticked, the button opens the agreement dialog instead of a
        // toast; finding agree_btn_ok in the latest dialog shows it opened.
        click(reg, R.id.register_next_reg_btn);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.agree_btn_ok));
        // No row created a user or started a screen, not even the last row with a well-formed but
        // wrong code.
        assertEquals(0, Backend.table("users").size());
        assertNull(next(reg));
    }

    @Test
    public void logInOpensThePageThatAskedForIt() {
        // The account exists before the screen opens, so only the password decides each attempt.
        AccountApi.createUser("86", "13800000003", "secret1");
        // Set before the screen is built; with this value, the successful login below is expected
        // to start MyBookingListActivity.
        Applications.loginTarget = 2;
        RegisterActivity login = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(login, R.id.register_phone, "13800000003");
        type(login, R.id.register_pass, "wrong1");
        click(login, R.id.register_login_btn);
        assertEquals("手机号或密码错误", toast());
        // A failed login must leave no user model in the store.
        assertNull(Applications.preferenceStore.get("usermodel"));

        type(login, R.id.register_pass, "secret1");
        click(login, R.id.register_login_btn);
        // The page asked for, over the home screen (none was open).
        assertEquals(MyBookingListActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals(LunchActivity.class.getName(), next(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("86-13800000003", ((UserModel) Applications.preferenceStore.get("usermodel")).getAddress());
        assertEquals("secret1", Applications.preferenceStore.get("ch_pass"));
    }

    @Test
    public void resetAForgottenPassword() {
        // createUser returns the uid that is used at the end to read the stored password.
        String uid = AccountApi.createUser("86", "13800000004", "secret1");
        RegisterActivity login = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(login, R.id.register_phone, "13800000004");
        // The phone typed here reaches the forgotten-password screen: the code is requested there
        // without retyping it, and lastCode finds it under this phone.
        click(login, R.id.register_forget_pass);
        RegisterGetPassActivity getPass = Robolectric.buildActivity(RegisterGetPassActivity.class, next(login)).setup().get();
        click(getPass, R.id.register_get_pass_get_verify);
        type(getPass, R.id.register_get_pass_verify, AccountApi.lastCode("13800000004"));
        click(getPass, R.id.register_get_pass_next);

        Intent toSet = next(getPass);
        // The country code 86 given to createUser is passed on to the set-password screen as
        // acode.
        assertEquals("86", toSet.getStringExtra("acode"));
        RegisterSetPassActivity setPass = Robolectric.buildActivity(RegisterSetPassActivity.class, toSet).setup().get();
        type(setPass, R.id.register_next_pass, "newpass1");
        type(setPass, R.id.register_next_pass_conf, "newpass1");
        click(setPass, R.id.reg_set_pass_send_btn);
        assertEquals("密码已修改", toast());
        // Saving the new password finishes this screen and the code screen before it.
        assertTrue(setPass.isFinishing());
        assertTrue(getPass.isFinishing());
        assertEquals("newpass1", Applications.preferenceStore.get("ch_pass"));
        // The local copy and the backend row both hold the new password.
        assertEquals("newpass1", Backend.table("users").find(uid).get("pass"));
    }

    @Test
    public void logOutFromTheDrawer() throws Exception {
        // Logs in first, so the drawer has a session to end.
        login("13800000005", "secret1");
        LunchActivity home = Robolectric.buildActivity(LunchActivity.class).setup().get();
        runTasks();
        ListView menu = (ListView) home.findViewById(R.id.main_list);
        // Position 5 of the drawer list opens the logout confirmation dialog, whose ok button is
        // clicked next.
        menu.performItemClick(null, 5, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.logout_ok_btn).performClick();

        assertNull(Applications.preferenceStore.get("usermodel"));
        assertNull(Applications.preferenceStore.get("uid"));
        // Logging out sets loginTarget to 15, finishes the home screen and starts the login
        // screen.
        assertEquals(15, Applications.loginTarget);
        assertTrue(home.isFinishing());
        Intent toLogin = next(home);
        assertEquals(RegisterActivity.class.getName(), toLogin.getComponent().getClassName());
        // The log-in screen offers the phone that was logged out.
        RegisterActivity login = Robolectric.buildActivity(RegisterActivity.class, toLogin).setup().get();
        assertEquals("13800000005", ((EditText) login.findViewById(R.id.register_phone)).getText().toString());
    }
}
