/*
 * Drives the account screens as a user would and checks both the app's state and the test API
 * server. Each test starts activities from intents the app itself fired, types into fields and
 * clicks, then idles the main looper until a toast, a finishing screen or a server-side value
 * appears. Results of closed screens are handed back to their starters with deliver, so the
 * Account tab can be checked after each flow. Tests other than the demo login register fresh phone
 * numbers, so they do not collide on the shared server.
 */
package com.norlavex.android.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.module.account.InfoActivity;
import com.norlavex.android.module.account.LoginActivity;
import com.norlavex.android.module.account.RegisterActivity;
import com.norlavex.android.module.account.SMSVerifyActivity;
import com.norlavex.android.module.account.SettingsActivity;
import com.norlavex.android.module.main.MainActivity;
import com.norlavex.android.service.data.sp.TTAccount;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Account features (login, register, password reset, profile and logout, avatar, version check), each driven from the Account tab of MainActivity against the server stand-in. */
public class AccountTest extends AppTestCase {

    /** A 1x1 PNG: the picture the "picker" writes where the app asked. */
    private static final byte[] PNG = {
            (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1,
            8, 6, 0, 0, 0, 0x1f, 0x15, (byte) 0xc4, (byte) 0x89, 0, 0, 0, 13, 'I', 'D', 'A', 'T', 0x78,
            (byte) 0x9c, 0x63, (byte) 0xf8, (byte) 0xcf, (byte) 0xc0, (byte) 0xf0, 0x1f, 0, 5, 0, 1, (byte) 0xff,
            (byte) 0x89, (byte) 0x99, 0x3d, 0x1d, 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 0x42, 0x60,
            (byte) 0x82};

    // ------------------------------------------------------------------ login
    @Test
    public void loginFromTheTabStoresTheSessionAndShowsTheUser() throws Exception {
        // The base class clears the stored account before each test, so the tab opens logged out
        // and shows the login panel.
        MainActivity main = accountTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.account_profile_login_panel).getVisibility());
        main.findViewById(R.id.account_profile_login).performClick();
        // The click only records the intent; Robolectric does not launch the activity, so the test
        // starts it from that intent.
        Intent toLogin = nextStarted();
        final LoginActivity login = start(LoginActivity.class, toLogin);

        // Empty fields are refused locally with a toast before any request, so the toast is there
        // right after the click with no waiting.
        login.findViewById(R.id.account_login_submit).performClick();
        assertEquals(app().getString(R.string.msg_input_empty), lastToast());

        type(login, R.id.account_login_username, "demo");
        type(login, R.id.account_login_password, "wrong");
        login.findViewById(R.id.account_login_submit).performClick();
        // A wrong password comes back from the server as an error shown as the login error toast,
        // and the screen stays open for another try.
        waitForToast(app().getString(R.string.error_api_login_3));
        assertFalse(login.isFinishing());

        type(login, R.id.account_login_password, "demo123");
        login.findViewById(R.id.account_login_submit).performClick();
        waitFor("login", finishing(login));
        TTAccount account = TTAccount.getInstance(app());
        int id = server.userId("demo");
        assertEquals(id, account.getID());
        assertEquals(server.token(id), account.getToken());
        // The stored contact is the demo user's phone with the 86- country prefix, as held by the
        // server.
        assertEquals("86-13800000000", account.getContactInfo().first);

        // The login result is delivered to MainActivity by hand, and the assertions below check
        // that this switches the tab from the login panel to the profile panel.
        deliver(main, login);
        assertEquals(View.VISIBLE, main.findViewById(R.id.account_profile_info_panel).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.account_profile_menus_cover).getVisibility());
        assertEquals("小明", text(main, R.id.account_profile_username));
    }

    @Test
    public void expiredTokenLogsInAgainWithTheStoredCredentials() throws Exception {
        final TTAccount account = login("demo", "demo123");
        final int id = account.getID();
        final String old = account.getToken();
        // The server invalidates the current token, so the next authenticated request from the app
        // is refused.
        server.expireToken(id);

        final InfoActivity info = start(InfoActivity.class, null);
        // This save meets the expired token; the wait passes once the app has logged in again on
        // its own and holds the new token the server issued.
        info.findViewById(R.id.account_info_save).performClick();
        waitFor("the automatic login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !account.getToken().equals(old) && account.getToken().equals(server.token(id));
            }
        });
        // The save that hit the expired token is expected not to be repeated: the screen stays
        // open and only a second click saves with the new token.
        assertFalse(info.isFinishing());
        info.findViewById(R.id.account_info_save).performClick();
        waitFor("the save with the new token", finishing(info));
    }

    // ------------------------------------------------------------------ register
    @Test
    public void registerWithTheSmsCodeThenLogin() throws Exception {
        MainActivity main = accountTab();
        main.findViewById(R.id.account_profile_register).performClick();
        Intent toSms = nextStarted();
        // The register button opens the SMS screen in REGISTER mode, passed as a serializable
        // extra.
        assertEquals(SMSVerifyActivity.MODE.REGISTER, toSms.getSerializableExtra(SMSVerifyActivity.EXTRA_TARGET));
        final SMSVerifyActivity sms = start(SMSVerifyActivity.class, toSms);
        // In register mode the password field is hidden; the password is chosen later on the
        // register screen.
        assertEquals(View.GONE, sms.findViewById(R.id.account_sms_password_panel).getVisibility());

        sms.findViewById(R.id.account_sms_send).performClick();
        // Sending with no number is refused at once with a toast asking for the number.
        assertEquals(app().getString(R.string.account_sms_number), lastToast());

        String phone = freshPhone();
        type(sms, R.id.account_sms_number, phone);
        sms.findViewById(R.id.account_sms_send).performClick();
        waitForToast(app().getString(R.string.account_sms_sent));
        // The code is read from the server's record for the register purpose and the prefixed
        // number, as a user would read it from the SMS.
        type(sms, R.id.account_sms_code, server.smsCode("register", "86-" + phone));
        sms.findViewById(R.id.account_sms_verify).performClick();
        waitFor("the verified code", finishing(sms));

        Intent toRegister = nextStarted();
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());
        final RegisterActivity register = start(RegisterActivity.class, toRegister);
        // The verified number is passed on to the register screen, which shows it with the 86-
        // prefix.
        assertEquals("86-" + phone, text(register, R.id.account_register_phone));
        register.findViewById(R.id.account_register_submit).performClick();
        // Submitting without a username is refused locally with a toast.
        assertEquals(app().getString(R.string.account_register_username), lastToast());
        String username = "u" + phone;
        type(register, R.id.account_register_username, username);
        type(register, R.id.account_register_password, "pw1234");
        register.findViewById(R.id.account_register_submit).performClick();
        waitFor("the registration", finishing(register));
        assertEquals(app().getString(R.string.msg_api_account_register_0), lastToast());

        // The helper login goes through the login screen again and waits for the new session the
        // server issued for this user.
        TTAccount account = login(username, "pw1234");
        assertEquals(server.userId(username), account.getID());
        assertEquals("86-" + phone, account.getContactInfo().first);
    }

    // ------------------------------------------------------------------ forgot / reset password
    @Test
    public void forgotThenResetPasswordTheNewOneWorks() throws Exception {
        String phone = freshPhone();
        // The user is created through the helper, so only the forget and reset flows below are
        // driven step by step.
        String username = register(phone, "old123");

        // Forgot: from the login screen's link, with the phone number.
        MainActivity main = accountTab();
        main.findViewById(R.id.account_profile_login).performClick();
        LoginActivity login = start(LoginActivity.class, nextStarted());
        login.findViewById(R.id.account_login_forget).performClick();
        Intent toForget = nextStarted();
        final SMSVerifyActivity forget = start(SMSVerifyActivity.class, toForget);
        assertEquals(app().getString(R.string.account_sms_forget), text(forget, R.id.account_sms_title));
        type(forget, R.id.account_sms_number, phone);
        forget.findViewById(R.id.account_sms_send).performClick();
        waitForToast(app().getString(R.string.account_sms_sent));
        // Verifying before any code is typed is refused locally, checked here between sending and
        // typing the code.
        forget.findViewById(R.id.account_sms_verify).performClick();
        assertEquals(app().getString(R.string.account_sms_code), lastToast());
        // Password codes are kept under a purpose separate from register codes, for the same
        // prefixed number.
        type(forget, R.id.account_sms_code, server.smsCode("password", "86-" + phone));
        type(forget, R.id.account_sms_password, "new456");
        forget.findViewById(R.id.account_sms_verify).performClick();
        waitFor("the new password", finishing(forget));
        assertEquals(app().getString(R.string.msg_api_account_sms_verify_0_forget), lastToast());
        final TTAccount account = login(username, "new456");

        // Reset: from Settings, for the logged-in user's mobile; the stored password follows.
        SettingsActivity settings = start(SettingsActivity.class, null);
        settings.findViewById(R.id.account_settings_reset).performClick();
        final SMSVerifyActivity reset = start(SMSVerifyActivity.class, nextStarted());
        // In reset mode the number panel is hidden; the code goes to the logged-in user's mobile.
        assertEquals(View.GONE, reset.findViewById(R.id.account_sms_number_panel).getVisibility());
        reset.findViewById(R.id.account_sms_send).performClick();
        waitForToast(app().getString(R.string.account_sms_sent));
        type(reset, R.id.account_sms_code, server.smsCode("password", "86-" + phone));
        type(reset, R.id.account_sms_password, "third789");
        reset.findViewById(R.id.account_sms_verify).performClick();
        waitFor("the reset", finishing(reset));
        assertEquals(app().getString(R.string.msg_api_account_sms_verify_0_reset), lastToast());
        // The second element of the stored auth pair now holds the new password.
        assertEquals("third789", account.getAuthInfo().second);
        // A fresh login with the new password shows the server changed it as well.
        assertEquals(server.userId(username), login(username, "third789").getID());
    }

    // ------------------------------------------------------------------ profile, settings, logout
    @Test
    public void editProfileInSettingsThenLogout() throws Exception {
        String username = register(freshPhone(), "pw1234");
        final TTAccount account = login(username, "pw1234");
        final int id = account.getID();
        MainActivity main = accountTab();
        assertEquals(username, text(main, R.id.account_profile_username));
        // A new user has no email, so the tab shows the no-email text.
        assertEquals(app().getString(R.string.account_profile_email_no), text(main, R.id.account_profile_email));

        main.findViewById(R.id.account_profile_settings).performClick();
        Intent toSettings = nextStarted();
        final SettingsActivity settings = start(SettingsActivity.class, toSettings);
        settings.findViewById(R.id.account_settings_info).performClick();
        Intent toInfo = nextStarted();
        final InfoActivity info = start(InfoActivity.class, toInfo);
        // A new user's nickname field starts out with the username.
        assertEquals(username, text(info, R.id.account_info_nickname));
        type(info, R.id.account_info_nickname, "旅行者");
        type(info, R.id.account_info_email, "t@example.com");
        info.findViewById(R.id.account_info_gender_f).performClick();
        info.findViewById(R.id.account_info_save).performClick();
        waitFor("the saved profile", finishing(info));
        assertEquals(app().getString(R.string.msg_api_account_info_0), lastToast());
        // Choosing the female option stores gender F in the account.
        assertEquals("F", account.getGender());
        // Results are delivered in the order the screens close, innermost first, before the tab is
        // checked for the new nickname.
        deliver(settings, info);
        settings.findViewById(R.id.account_settings_return).performClick();
        deliver(main, settings);
        assertEquals("旅行者", text(main, R.id.account_profile_username));
        // With an email saved, the tab shows the plain email text instead.
        assertEquals(app().getString(R.string.account_profile_email), text(main, R.id.account_profile_email));

        // Logout: the server drops the token and the tab shows the login panel again.
        main.findViewById(R.id.account_profile_settings).performClick();
        toSettings = nextStarted();
        final SettingsActivity again = start(SettingsActivity.class, toSettings);
        again.findViewById(R.id.account_settings_logout).performClick();
        waitFor("the logout", finishing(again));
        // Logout makes the server drop the token, so server.token gives null for this user.
        assertNull(server.token(id));
        deliver(main, again);
        assertEquals(View.VISIBLE, main.findViewById(R.id.account_profile_login_panel).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.account_profile_info_panel).getVisibility());
        // Logged out, the cover over the menus shows again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.account_profile_menus_cover).getVisibility());
    }

    // ------------------------------------------------------------------ avatar
    @Test
    public void pickedAvatarIsUploadedAndShownFromTheServer() throws Exception {
        String username = register(freshPhone(), "pw1234");
        final TTAccount account = login(username, "pw1234");
        MainActivity main = accountTab();
        final ImageView pic = (ImageView) main.findViewById(R.id.account_profile_pic);
        pic.performClick();
        // The avatar click starts a pick for a result whose EXTRA_OUTPUT names the file the app
        // will read; the test writes the PNG there and returns RESULT_OK itself, acting as the
        // picker.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri out = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream write = new FileOutputStream(new File(out.getPath()));
        write.write(PNG);
        write.close();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent());

        waitFor("the avatar upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The upload is done once the account stores a server path under profile/.
                return account.getAvatar().startsWith("profile/");
            }
        });
        assertEquals(app().getString(R.string.msg_api_account_upload_0), lastToast());
        // The server holds exactly the bytes written, so the picked file is uploaded unchanged.
        assertArrayEquals(PNG, server.uploaded(account.getAvatar()));
        waitFor("the avatar from the image URL", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The tab's image is then loaded back from the server's image URL; a bitmap one
                // pixel wide shows it is the uploaded picture and not another drawable.
                return pic.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 1;
            }
        });
    }

    // ------------------------------------------------------------------ version check
    @Test
    public void versionCheckHintUpdateAndForcedDialogs() throws Exception {
        // The finally block restores matching versions, so a failure here does not leave later
        // tests on the shared server facing a forced update.
        try {
            MainActivity main = accountTab();
            // The first argument is the minimum version and the second the latest; with both at
            // 1.0 the check reports the app as current.
            server.setVersions("1.0", "1.0");
            assertEquals(app().getString(R.string.system_version_latest_hint), checkVersion(main));

            server.setVersions("0.5", "2.1");
            String update = checkVersion(main);
            assertTrue(update, update.contains("2.1"));

            // Below the minimum: the automatic check at start shows the dialog that closes the app.
            server.setVersions("1.5", "2.1");
            // A new MainActivity is started because the forced check runs automatically at start,
            // not from the button.
            final MainActivity old = accountTab();
            waitFor("the forced dialog", dialogSaying(app().getString(R.string.system_version_force)));
            AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
            // The forced dialog cannot be dismissed by back; its negative button closes the app,
            // which the wait below checks.
            assertFalse(shadowOf(forced).isCancelable());
            forced.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            waitFor("the app to close", finishing(old));
        } finally {
            server.setVersions("1.0", "1.0");
        }
    }

    // ------------------------------------------------------------------ helpers
    private MainActivity accountTab() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        ((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(3).performClick();
        settle(200);
        return main;
    }

    private String checkVersion(MainActivity main) throws Exception {
        // Reset first, so the dialog found below is the one this click opened and not one left
        // from an earlier check.
        ShadowAlertDialog.reset();
        main.findViewById(R.id.account_profile_update).performClick();
        waitFor("the version dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // A progress dialog shows while the check runs, so it is passed over and the wait
                // goes on until the answer dialog appears.
                return d != null && !(d instanceof android.app.ProgressDialog);
            }
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private Callable<Boolean> dialogSaying(final String message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // isShowing excludes a dialog already dismissed, and the message is checked for
                // null before it is compared.
                return d != null && d.isShowing() && shadowOf(d).getMessage() != null
                        && message.equals(shadowOf(d).getMessage().toString());
            }
        };
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private void waitForToast(final String message) throws Exception {
        waitFor("toast " + message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so an identical toast shown earlier satisfies
                // the wait at once.
                return message.equals(lastToast());
            }
        });
    }

    private static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isFinishing turns true as soon as the screen calls finish, before it is
                // destroyed, which is the point each flow waits for.
                return activity.isFinishing();
            }
        };
    }
}
