/*
 * Exercises FenrivexSelectActivity against five media rows seeded in setUp: one of each kind plus
 * an unflagged clip under Fenrivex. start launches the activity with the given extras, titles
 * reads the list it loaded, and tap clicks a row through the list adapter. The tests check the
 * filter, my and itemaction extras the launcher sends, tab switching, and the ringtone,
 * notification and alarm pickers with and without the write-settings app-op. They also check the
 * contact pick result and the contacts entry of the item dialog. writeSettings is shared with
 * FenrivexEditActivityTest.
 */
package com.fenrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ellevia.fenrivex.R;

@RunWith(RobolectricTestRunner.class)
public class FenrivexSelectActivityTest {

    DeviceProvider device;

    @Before
    public void setUp() {
        device = DeviceProvider.register();
        // Ids follow this insert order: Song 1, Ring 2, Note 3, Wake 4, Clip 5. The tests' uri(n)
        // calls rely on it.
        device.audio("Song", "/sdcard/Music/song.mp3", 200000, "is_music");
        device.audio("Ring", "/sdcard/Ringtones/ring.ogg", 20000, "is_ringtone");
        device.audio("Note", "/sdcard/Notifications/note.ogg", 2000, "is_notification");
        device.audio("Wake", "/sdcard/Alarms/wake.ogg", 30000, "is_alarm");
        // Clip has no kind flag and is the only row whose path is under Fenrivex.
        device.audio("Clip", "/sdcard/Fenrivex/song_0_1000.mp3", 1000, null);
    }

    static FenrivexSelectActivity start(Intent i) {
        // setClass points whatever intent is passed at FenrivexSelectActivity, so tests can build
        // intents from extras alone.
        return Robolectric.buildActivity(FenrivexSelectActivity.class,
                i.setClass(RuntimeEnvironment.getApplication(), FenrivexSelectActivity.class)).setup().get();
    }

    static List<String> titles(FenrivexSelectActivity a) {
        List<String> t = new ArrayList<String>();
        for (FenrivexSelectActivity.Ringtone r : a.ringtones) {
            t.add(r.title);
        }
        return t;
    }

    /** Taps the row with that title. */
    static void tap(FenrivexSelectActivity a, String title) {
        ListView list = (ListView) a.findViewById(R.id.list);
        // The title must be in the list, since indexOf gives -1 otherwise; the row view is made
        // through the adapter so the click carries a real view.
        int k = titles(a).indexOf(title);
        list.performItemClick(list.getAdapter().getView(k, null, list), k, k);
        // Runs what the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the user lets this app modify system settings (the WRITE_SETTINGS app-op). */
    static void writeSettings(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED is the denied state. The op is looked up by the app's own uid and package
        // name.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static Uri uri(long id) {
        return Uri.parse(DeviceProvider.MEDIA + "/" + id);
    }

    @Test
    public void launcherEntriesListTheirRows() {
        // filter 1 with my false lists only the music row, and itemaction 1 makes a tap open the
        // editor on the row's path.
        FenrivexSelectActivity lib = start(new Intent().putExtra("filter", 1).putExtra("my", false).putExtra("itemaction", 1));
        assertEquals(List.of("Song"), titles(lib));
        tap(lib, "Song");
        Intent edit = shadowOf(lib).getNextStartedActivity();
        assertEquals(FenrivexEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("/sdcard/Music/song.mp3", edit.getStringExtra("path"));

        // filter 5 with my true lists only the clip under Fenrivex.
        FenrivexSelectActivity mine = start(new Intent().putExtra("filter", 5).putExtra("my", true).putExtra("itemaction", 0));
        assertEquals(List.of("Clip"), titles(mine));
        // With no extras at all, all five rows are listed.
        assertEquals(5, start(new Intent()).ringtones.size());
    }

    @Test
    public void tabTapShakesThenListsItsKind() {
        FenrivexSelectActivity a = start(new Intent().putExtra("filter", 1));
        a.findViewById(R.id.tabalarm).performClick();
        // A second of looper time lets the tab's animation finish before the list is checked. The
        // tapped tab stays the scaled-up one, and music is back at scale 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("Wake"), titles(a));
        assertEquals(a.findViewById(R.id.tabalarm), a.lastScaleUpView);
        assertEquals(1f, a.findViewById(R.id.tabmusic).getScaleX(), 0);
    }

    @Test
    public void ringtonePickerSetsTheDefaultAndFinishes() {
        writeSettings(true);
        // The picker extras are strings; setring "1" makes a tap set the default ringtone and
        // finish.
        FenrivexSelectActivity a = start(new Intent().putExtra("setring", "1"));
        tap(a, "Ring");
        assertEquals(uri(2), RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutWriteSettingsTheSettingsPageOpensAndAGrantSetsIt() {
        writeSettings(false);
        FenrivexSelectActivity a = start(new Intent().putExtra("setnoti", "1"));
        tap(a, "Note");
        // Without the app-op, the tap opens the system write-settings page for a result instead of
        // setting the sound.
        Intent page = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());

        shadowOf(a).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After a cancelled return the notification sound is still unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));

        tap(a, "Note");
        page = shadowOf(a).getNextStartedActivityForResult().intent;
        writeSettings(true);
        // The op is granted before the OK return, so the activity sets the row it was holding, row
        // 3.
        shadowOf(a).receiveResult(page, Activity.RESULT_OK, null);
        assertEquals(uri(3), RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        // Setting a notification also flags the row in the media table; read gives the INTEGER as
        // "1".
        assertEquals("1", device.read(uri(3), "is_notification"));
    }

    @Test
    public void alarmPickerReturnsOk() {
        writeSettings(true);
        FenrivexSelectActivity a = start(new Intent().putExtra("setalarm", "1"));
        tap(a, "Wake");
        // An alarm pick sets the default and ends with RESULT_OK for the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(uri(4), RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void contactPickReturnsUriAndTitle() {
        FenrivexSelectActivity a = start(new Intent().putExtra("contactid", "7"));
        tap(a, "Ring");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // With contactid given, the tap returns the row to the caller: its content URI as a string
        // and its title.
        assertEquals(uri(2).toString(), shadowOf(a).getResultIntent().getStringExtra("ringtone_uri"));
        assertEquals("Ring", shadowOf(a).getResultIntent().getStringExtra("ringtone_title"));
    }

    @Test
    public void contactsInTheDialogOpensTheAssignScreen() {
        // READ_CONTACTS is granted first, so the contacts entry goes straight to the assign
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        FenrivexSelectActivity a = start(new Intent().putExtra("filter", 5).putExtra("my", true));
        tap(a, "Clip");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 3 of the clip's dialog is contacts. The screen it starts gets the clip's URI, row
        // 5, as the uri extra.
        d.getListView().performItemClick(null, 3, 3);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(AssignRingtonContactActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(uri(5).toString(), i.getStringExtra("uri"));
    }
}
