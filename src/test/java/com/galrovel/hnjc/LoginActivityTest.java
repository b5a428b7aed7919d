/*
 * Covers the login screen. Login needs the consent checkbox and both fields. The first login
 * stores the account, a 76-character "pbkdf2$" password string and the login-state flag, shows a
 * loading dialog and opens the main screen after the delay. Later logins must match the stored
 * hash: a wrong password gets a toast, and a plain-text stored password is replaced by a hash. A
 * login within the first 3 s stores the account but neither shows the dialog nor moves on.
 */
package com.galrovel.hnjc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import lib.common.base.storage.SpUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class LoginActivityTest extends AppTestCase {

    private static LoginActivity openAgreed(String account, String password) {
        LoginActivity activity = launch(LoginActivity.class);
        // Ticking consent works at once; only the login button is held back for 3 s.
        click(activity, R.id.ivCheckBtn);
        ((EditText) activity.findViewById(R.id.edtAccount)).setText(account);
        ((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
        return activity;
    }

    private static void loginAndWait(LoginActivity activity) {
        click(activity, R.id.tvLoginBtn);
        // Two seconds of looper time let the delayed step after the login press run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void firstLoginStoresHashedPasswordAndOpensMain() {
        LoginActivity activity = openAgreed("amy", "secret1");
        waitPastClickInterval();
        click(activity, R.id.tvLoginBtn);
        // The loading dialog is up before the delayed step runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("amy", SpUtils.getInstance().getString("account-info"));
        String stored = SpUtils.getInstance().getString("password-info");
        assertTrue(stored.startsWith("pbkdf2$"));
        assertEquals(76, stored.length());
        assertTrue(SpUtils.getInstance().getBoolean("login-state", false));
        assertEquals(".MainActivity", nextStartedName(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLoginMatchesTheHashAndRejectsAWrongPassword() {
        LoginActivity first = openAgreed("amy", "secret1");
        waitPastClickInterval();
        loginAndWait(first);
        // Takes the first login's MainActivity intent off the queue so the checks below see only
        // later starts.
        nextStarted(first);
        String hash = SpUtils.getInstance().getString("password-info");

        LoginActivity wrong = openAgreed("amy", "secret2");
        waitPastClickInterval();
        loginAndWait(wrong);
        assertEquals("账号密码错误", ShadowToast.getTextOfLatestToast());
        // Null shows that a wrong password opens nothing.
        assertNull(nextStarted(wrong));

        LoginActivity right = openAgreed("amy", "secret1");
        waitPastClickInterval();
        loginAndWait(right);
        assertEquals(".MainActivity", nextStartedName(right));
        // A matching login leaves the stored hash exactly as it was.
        assertEquals(hash, SpUtils.getInstance().getString("password-info"));
    }

    @Test
    public void plainTextPasswordIsReplacedByAHashOnLogin() {
        SpUtils.getInstance().putString("account-info", "amy");
        // Sets up an account whose password is stored in plain text.
        SpUtils.getInstance().putString("password-info", "secret1");
        LoginActivity activity = openAgreed("amy", "secret1");
        waitPastClickInterval();
        loginAndWait(activity);
        assertTrue(SpUtils.getInstance().getString("password-info").startsWith("pbkdf2$"));
        assertEquals(".MainActivity", nextStartedName(activity));
    }

    @Test
    public void loginNeedsConsentAndBothFields() {
        LoginActivity activity = launch(LoginActivity.class);
        // Without consent the login is refused before the fields are read.
        click(activity, R.id.tvLoginBtn);
        assertEquals("请先同意隐私政策！", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.ivCheckBtn);
        assertTrue(activity.findViewById(R.id.ivCheckBtn).isSelected());
        ((EditText) activity.findViewById(R.id.edtAccount)).setText("amy");
        // Only the account is filled, so the login is refused and nothing is stored.
        click(activity, R.id.tvLoginBtn);
        assertEquals("请输入账号密码", ShadowToast.getTextOfLatestToast());
        assertNull(SpUtils.getInstance().getString("account-info"));
    }

    @Test
    public void loginWithinThreeSecondsOfOpeningStoresButStays() {
        LoginActivity activity = openAgreed("amy", "secret1");
        // No 3 s wait here: the account is written, but no dialog or new screen follows.
        loginAndWait(activity);
        assertEquals("amy", SpUtils.getInstance().getString("account-info"));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(nextStarted(activity));
    }

    @Test
    public void linksOpenPolicyAndAgreement() {
        LoginActivity activity = launch(LoginActivity.class);
        // The policy and agreement links act without the 3 s wait.
        click(activity, R.id.tvPrivate);
        assertEquals(".PrivacyActivity", nextStartedName(activity));
        click(activity, R.id.tvProtocol);
        assertEquals(".ProtocolActivity", nextStartedName(activity));
    }
}
