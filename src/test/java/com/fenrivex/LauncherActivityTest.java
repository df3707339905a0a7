/*
 * Checks the launcher screen. start resolves the launch activity through the package manager, then
 * checks the version text and the analytics log and saves a screenshot drawn in native graphics
 * mode. It also checks that the wave animator stops on pause and runs again on resume. The other
 * tests click each button with and without the storage permission and check the intents started.
 * They check the tip after a denial and the offer to open app settings when no rationale is due.
 * message reads a dialog's text and is shared with the other test classes.
 */
package com.fenrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import ellevia.fenrivex.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The start command: the launcher, found as the system finds it, and what it shows. */
    @Test
    public void start() throws Exception {
        // The launch intent comes from the manifest's launcher entry, so the test follows
        // whichever activity is named there.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity a = controller.get();
        // Runs posted work so the version text and the analytics call are in place before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ver 1.0", ((TextView) a.findViewById(R.id.appver)).getText().toString());
        // Only the first FirebaseAnalytics log line is checked, and get(0) throws if that tag
        // logged nothing.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("open"));

        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes the
        // drawing real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target/screenshots").mkdirs();
        FileOutputStream out = new FileOutputStream("target/screenshots/launcher.png");
        // The quality value has no effect for PNG, which is lossless.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // Robolectric runs an endless animator out within setup; the return starts the wave again.
        controller.pause().resume();
        assertEquals(1, ValueAnimator.getCurrentAnimationsCount());
        controller.pause();
        assertEquals("the wave stops while the launcher is away", 0, ValueAnimator.getCurrentAnimationsCount());
    }

    private LauncherActivity launch() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @Test
    public void buttonsWithPermissionStartTheirScreens() {
        // With the storage permission granted, each button starts its screen directly.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LauncherActivity a = launch();
        a.findViewById(R.id.systemlib).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(FenrivexSelectActivity.class.getName(), i.getComponent().getClassName());
        // The defaults passed to the getters are the opposite of the expected values, so a missing
        // extra fails.
        assertEquals(1, i.getIntExtra("filter", 0));
        assertFalse(i.getBooleanExtra("my", true));
        assertEquals(1, i.getIntExtra("itemaction", 0));

        a.findViewById(R.id.mywork).performClick();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(FenrivexSelectActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(5, i.getIntExtra("filter", 0));
        assertTrue(i.getBooleanExtra("my", false));
        assertEquals(0, i.getIntExtra("itemaction", 1));

        a.findViewById(R.id.ringtonmanager).performClick();
        assertEquals(RingtongManagerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // This button opens a.url with ACTION_VIEW.
        a.findViewById(R.id.cailin).performClick();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(a.url, i.getDataString());
    }

    @Test
    public void deniedShowsTipAndDeniedForGoodOffersSettings() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        LauncherActivity a = launch();
        a.findViewById(R.id.mywork).performClick();
        // Without the permission the button requests it. Clearing started activities keeps
        // anything it started from being taken as the settings page below.
        assertEquals(perms[0], shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a).clearNextStartedActivities();

        // While a rationale is due, a denial only shows the missing-permission tip.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
        a.onRequestPermissionsResult(1, perms, denied);
        assertEquals(a.getString(R.string.missingexternalpermission), message(ShadowDialog.getLatestDialog()));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], false);
        // With no rationale due, the denial shows a dialog offering the app details page, and its
        // positive button starts that page for this package.
        a.onRequestPermissionsResult(1, perms, denied);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(d).endsWith(a.getString(R.string.wantopensetting)));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", i.getAction());
        assertEquals("package:ellevia.fenrivex", i.getDataString());
    }

    static String message(Dialog d) {
        // The dialog's standard message view is read; a dialog without one makes this throw
        // NullPointerException.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
