/*
 * Robolectric tests cover the settings, privacy and agreement screens and the application's list
 * of open activities. storeLoggedIn seeds a login, and assertLoggedOut checks that every login key
 * was emptied and that the logout toast was shown. loadedPage turns the WebView's last asset URL
 * back into an asset path and reads the file as UTF-8, so tests check what the page says rather
 * than its address.
 */
package com.galrovel.hnjc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import lib.common.base.storage.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.nio.charset.StandardCharsets;

public class SettingsAndPagesTest extends AppTestCase {

    private static void storeLoggedIn() {
        SpUtils.getInstance().putBoolean("login-state", true);
        SpUtils.getInstance().putString("account-info", "amy");
        // Any non-empty value works here; the tests only check that logging out empties it.
        SpUtils.getInstance().putString("password-info", "pbkdf2$x$y");
    }

    private static void assertLoggedOut() {
        // A default of true means a missing key fails the check, so false must actually have been
        // stored.
        assertFalse(SpUtils.getInstance().getBoolean("login-state", true));
        assertEquals("", SpUtils.getInstance().getString("account-info"));
        assertEquals("", SpUtils.getInstance().getString("password-info"));
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The page the screen's WebView loaded, read from the app's assets.
     */
    private static String loadedPage(Activity activity) throws Exception {
        // Null when the WebView has loaded nothing, in which case the next line throws.
        String url = shadowOf((WebView) activity.findViewById(R.id.protocol)).getLastLoadedUrl();
        try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void settingsShowVersionOpenPagesAndUnregister() {
        storeLoggedIn();
        SettingsActivity activity = launch(SettingsActivity.class);
        assertEquals("v2.0", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
        click(activity, R.id.rlPrivate);
        assertEquals(".PrivacyActivity", nextStartedName(activity));
        click(activity, R.id.rlUser);
        assertEquals(".ProtocolActivity", nextStartedName(activity));
        // Unregistering from settings must log out, show the toast and open LoginActivity.
        click(activity, R.id.rlUnRegister);
        assertLoggedOut();
        assertEquals(".LoginActivity", nextStartedName(activity));
        click(activity, R.id.ivBack);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyPageShowsThePolicyAndUnregisters() throws Exception {
        storeLoggedIn();
        PrivacyActivity activity = launch(PrivacyActivity.class);
        assertTrue(loadedPage(activity).contains("<h2>隐私政策</h2>"));
        // The privacy page must turn JavaScript on in its WebView.
        assertTrue(((WebView) activity.findViewById(R.id.protocol)).getSettings().getJavaScriptEnabled());
        click(activity, R.id.tvUnRegister);
        assertLoggedOut();
        click(activity, R.id.ivBack);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreementPageShowsTheAgreement() throws Exception {
        ProtocolActivity activity = launch(ProtocolActivity.class);
        assertTrue(loadedPage(activity).contains("<h2>用户协议</h2>"));
        click(activity, R.id.ivBack);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aClosedScreenLeavesTheAppsListOfOpenScreens() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Reads the application's private "activities" field by reflection. The list object is
        // kept and checked again after destroy, so the check needs the application to remove the
        // screen from this same list.
        Field field = BaseApplication.class.getDeclaredField("activities");
        field.setAccessible(true);
        List<?> open = (List<?>) field.get(BaseApplication.getInstance());
        assertTrue(open.contains(settings.get()));
        click(settings.get(), R.id.ivBack);
        // The back click only finishes the activity. The controller drives pause, stop and destroy
        // so that the destroy step runs before the check.
        settings.pause().stop().destroy();
        assertFalse(open.contains(settings.get()));
    }
}
