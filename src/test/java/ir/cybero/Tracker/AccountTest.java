/*
 * Robolectric tests of the account flow. They cover login by mobile number and texted code with
 * its local input checks, a retry after a server error, the drawer header and menu that follow the
 * stored token, confirmed logout, and upload of new push tokens. The token kept by Configs is
 * state shared by the test and the activities: tests write it directly or through a login, then
 * make the dashboard re-read it by pausing and resuming. Expected codes and push tokens are read
 * back from the stub server through Api, keyed by the mobile number in its 98 form.
 */
package ir.cybero.Tracker;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import ir.cybero.Tracker.Activities.LoginActivity;
import ir.cybero.Tracker.Activities.MainActivity;
import ir.cybero.Tracker.Services.FirebaseService;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubservers.Api;

@RunWith(PhoneRunner.class)
public class AccountTest {
    /**
     * Text the header name field should show while no account is logged in.
     */
    static final String LOGGED_OUT = "وارد حساب کاربری خود شوید";

    @After
    public void end() {
        // JUnit runs @After methods even when a test fails, so every test ends with
        // Phone.shutdown.
        Phone.shutdown();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static LoginActivity login() {
        Phone.freshInstall();
        // setup() takes the activity through create, start and resume, so freshInstall must come
        // first for onCreate to see it.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static ActivityController<MainActivity> main() {
        // The app's data directory is deleted and the device is set up before the dashboard is
        // built, so it starts with no stored token.
        Phone.delete(new File("/data/data/ir.cybero.Tracker"));
        Phone.device(true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sets the token as a login would and brings the dashboard back to the front. */
    static void resume(ActivityController<MainActivity> c, String token) {
        Configs.set(Configs.TokenID, token);
        // Pausing and resuming runs onResume again, which is where the dashboard is expected to
        // act on the token just stored.
        c.pause().resume();
    }

    static Menu menu(MainActivity a) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
    }

    /** Mobile checked, code requested and verified, token stored, push token uploaded. */
    @Test
    public void loginStoresTokenAndUploadsPushToken() throws Exception {
        // The push token is dropped first, so the token checked at the end is one created during
        // this test.
        FirebaseMessaging.getInstance().deleteToken();
        LoginActivity a = login();
        ((TextView) a.findViewById(R.id.edt_mobile)).setText("0935111223");
        // A 10-digit number is one digit short and must be rejected with a toast before any
        // request.
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("شماره تلفن همراه وارد شده اشتباه است", ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.edt_mobile)).setText("09351112233");
        a.findViewById(R.id.btn_login).performClick();
        assertTrue(Phone.waitFor(() -> a.findViewById(R.id.edt_code).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, a.findViewById(R.id.edt_mobile).getVisibility());
        ((TextView) a.findViewById(R.id.edt_code)).setText(Api.lastCode("989351112233"));
        a.findViewById(R.id.btn_verify).performClick();
        // A correct code is expected to close the login screen; the stored token must then be 32
        // characters long.
        assertTrue(Phone.waitFor(a::isFinishing, 5000));
        assertEquals(32, Configs.get(Configs.TokenID).length());
        // Running the started services lets the push-token upload go out before the stub server is
        // polled for it.
        Phone.runServices();
        String push = FirebaseMessaging.getInstance().getToken();
        assertTrue(Phone.waitFor(() -> push.equals(Api.fcmToken("989351112233")), 5000));
    }

    /** Login input rules: a bad mobile (length, prefix) or code (under 4 digits; the fields cap the length) stops before the server. */
    @Test
    public void loginRejectsBadInputLocally() {
        LoginActivity a = login();
        // Rejected numbers, in order: empty, 10 digits, 11 digits starting with 1, and 11 digits
        // starting with 98 instead of 09.
        for (String mobile : new String[]{"", "0912123456", "19121234567", "98912123456"}) {
            ((TextView) a.findViewById(R.id.edt_mobile)).setText(mobile);
            a.findViewById(R.id.btn_login).performClick();
            // The number under test is the assertion message, so a failure names the case that
            // broke.
            assertEquals(mobile, "شماره تلفن همراه وارد شده اشتباه است", ShadowToast.getTextOfLatestToast());
            // The login button still showing and the loading view still hidden prove that no
            // request was started.
            assertEquals(mobile, View.VISIBLE, a.findViewById(R.id.btn_login).getVisibility());
            assertEquals(mobile, View.GONE, a.findViewById(R.id.loading).getVisibility());
        }
        // Codes under 4 digits, the empty one included, are refused with their own toast.
        for (String code : new String[]{"", "123"}) {
            ((TextView) a.findViewById(R.id.edt_code)).setText(code);
            a.findViewById(R.id.btn_verify).performClick();
            assertEquals(code, "کد وارد شده صحیح نیست", ShadowToast.getTextOfLatestToast());
            assertEquals(code, View.GONE, a.findViewById(R.id.loading).getVisibility());
        }
    }

    /** A server error on the code request gives the login button back, so the user can try again. */
    @Test
    public void loginServerErrorAllowsRetry() {
        LoginActivity a = login();
        API api = Configs.api;
        // Configs.api is swapped for a client on another base URL so that the code request fails;
        // finally puts the old client back for later tests.
        Configs.api = Configs.retrofit.newBuilder().baseUrl("https://tracker-server.example/missing/").build().create(API.class);
        try {
            ((TextView) a.findViewById(R.id.edt_mobile)).setText("09351112233");
            a.findViewById(R.id.btn_login).performClick();
            // The button coming back with the loading view hidden is what lets the user send the
            // request again.
            assertTrue(Phone.waitFor(() -> a.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE, 5000));
            assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
        } finally {
            Configs.api = api;
        }
    }

    /** A valid token fills the drawer header and the logged-in menu; a short or rejected one is cleared. */
    @Test
    public void headerAndMenuFollowToken() {
        ActivityController<MainActivity> c = main();
        MainActivity a = c.get();
        // Logged out, the menu offers login only.
        assertNotNull(menu(a).findItem(R.id.nav_login));
        resume(c, Api.login("989121234567"));
        assertTrue(Phone.waitFor(() -> menu(a).findItem(R.id.nav_logout) != null, 5000));
        assertNull(menu(a).findItem(R.id.nav_login));
        assertEquals("علی رضایی", text(a, R.id.txt_name));
        assertEquals("09121234567", text(a, R.id.txt_mobile));
        ImageView img = a.findViewById(R.id.img_profile);
        // The profile image counts as loaded only once it is a bitmap 32 px wide.
        assertTrue(Phone.waitFor(() -> img.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 32, 5000));
        // Two bad tokens: "short" fails on length (5 characters, not 32), and the 32-character one
        // has the right length but the server does not know it.
        for (String bad : new String[]{"short", "0123456789abcdef0123456789abcdef"}) {
            resume(c, bad);
            assertTrue(bad, Phone.waitFor(() -> menu(a).findItem(R.id.nav_login) != null, 5000));
            assertNull(menu(a).findItem(R.id.nav_logout));
            assertEquals("", Configs.get(Configs.TokenID));
            assertEquals(LOGGED_OUT, text(a, R.id.txt_name));
            // A valid login is restored after each bad case, so the next case starts logged in.
            resume(c, Api.login("989121234567"));
            assertTrue(Phone.waitFor(() -> menu(a).findItem(R.id.nav_logout) != null, 5000));
        }
    }

    /** Logout asks to confirm, logs out on the server and clears token, push token, header and menu. */
    @Test
    public void logoutClearsAccount() throws Exception {
        ActivityController<MainActivity> c = main();
        MainActivity a = c.get();
        String token = Api.login("989121234567");
        resume(c, token);
        assertTrue(Phone.waitFor(() -> menu(a).findItem(R.id.nav_logout) != null, 5000));
        String push = FirebaseMessaging.getInstance().getToken();
        // Choosing logout only opens a confirmation dialog, so the token must still be stored
        // until the positive button is pressed.
        menu(a).performIdentifierAction(R.id.nav_logout, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(token, Configs.get(Configs.TokenID));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.waitFor(() -> menu(a).findItem(R.id.nav_login) != null, 5000));
        assertEquals("", Configs.get(Configs.TokenID));
        assertEquals(LOGGED_OUT, text(a, R.id.txt_name));
        // After logout the server reports error_code 2 for the old token.
        assertEquals(2, Configs.api.loginCheck(token).execute().body().error_code);
        // Logout must also replace the push token, so the old one no longer matches.
        assertNotEquals(push, FirebaseMessaging.getInstance().getToken());
    }

    /** A new push token goes to the server for the logged-in account. */
    @Test
    public void newPushTokenUploaded() {
        Phone.freshInstall();
        Configs.set(Configs.TokenID, Api.login("989121234567"));
        // System.nanoTime makes the push token unique, so the final check cannot be met by a value
        // left over from another test.
        String push = "push" + System.nanoTime();
        // onNewToken is called directly on a created service instead of waiting for the messaging
        // library to issue a token.
        Robolectric.buildService(FirebaseService.class).create().get().onNewToken(push);
        assertTrue(Phone.waitFor(() -> push.equals(Api.fcmToken("989121234567")), 5000));
    }
}
