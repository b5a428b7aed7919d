/*
 * Drives the app's start the way a phone's launcher does. The activity is resolved from the
 * manifest, and the test checks the consent dialog it shows. Its links open the agreement and
 * policy screens. Agreeing stores FIRST_START as false and opens the main screen. Disagreeing
 * finishes without starting anything, so the next launch asks again. A launch with the flag
 * already false skips the dialog and goes to the main screen.
 */
package com.galrovel.hnjc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import lib.common.base.storage.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

public class AppStartTest extends AppTestCase {

    /**
     * Starts the app as a phone's launcher does, from the manifest's MAIN/LAUNCHER activity.
     */
    static Activity launchFromLauncher() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Fails unless the manifest declares exactly one MAIN/LAUNCHER activity for this package.
        assertEquals(1, found.size());
        Class<? extends Activity> activityClass = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so the consent dialog is
        // already up on return.
        return Robolectric.buildActivity(activityClass, launch).setup().get();
    }

    @Test
    public void launcherIntentShowsConsentDialog() throws Exception {
        Activity activity = launchFromLauncher();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(activity instanceof StartActivity);
        assertTrue(dialog.isShowing());
        // Logs the launched screen and dialog title for whoever reads the test output.
        System.out.println("Launcher opened " + activity.getClass().getSimpleName() + ", showing: "
                + shadowOf(dialog).getTitle());
    }

    @Test
    public void consentLinksOpenAgreementAndPolicy() throws Exception {
        Activity activity = launchFromLauncher();
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        // links[0] is the agreement and links[1] the policy, matching the order in which
        // AdHelper.showPrivacyDialog sets the spans.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        links[0].onClick(message);
        assertEquals(".ProtocolActivity", nextStartedName(activity));
        links[1].onClick(message);
        assertEquals(".PrivacyActivity", nextStartedName(activity));
    }

    @Test
    public void agreeingStoresConsentAndOpensMain() throws Exception {
        Activity activity = launchFromLauncher();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button posts on the main looper before the checks.
        ShadowLooper.idleMainLooper();
        // The default of true in the read shows that agreeing really wrote false.
        assertFalse(SpUtils.getInstance().getBoolean("FIRST_START", true));
        assertEquals(".MainActivity", nextStartedName(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeingClosesAndTheNextLaunchAsksAgain() throws Exception {
        Activity activity = launchFromLauncher();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // Null means disagreeing started no screen.
        assertNull(nextStarted(activity));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        launchFromLauncher();
        // A new dialog instance on the second launch shows that the refusal left the consent flag
        // unset.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != first);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void laterLaunchShowsSplashThenMain() throws Exception {
        // Marks consent as given, so this launch takes the splash path.
        SpUtils.getInstance().putBoolean("FIRST_START", false);
        Activity activity = launchFromLauncher();
        ShadowLooper.idleMainLooper();
        // Robolectric clears recorded dialogs between tests, so null means none was shown in this
        // one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(".MainActivity", nextStartedName(activity));
        assertTrue(activity.isFinishing());
    }
}
