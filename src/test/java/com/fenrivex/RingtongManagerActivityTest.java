/*
 * Tests RingtongManagerActivity with two media rows, whose URIs setUp makes the default ringtone
 * and notification sound. A create listener collects every MediaPlayer's shadow so tests can see
 * what was played. The tests check the titles shown, the bottom playing bar and its seek time, and
 * that the PlayingUiThread poller ends both on stop and on leaving the screen. They also check
 * playing a file: default and the screens the picker and contacts buttons open. click and text are
 * shared with the other test classes.
 */
package com.fenrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import ellevia.fenrivex.R;

@RunWith(RobolectricTestRunner.class)
public class RingtongManagerActivityTest {

    DeviceProvider device;
    /**
     * Filled in creation order by the listener set in setUp, so get(0) is the first player the
     * activity made.
     */
    List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() {
        device = DeviceProvider.register();
        device.audio("Bells", "/sdcard/Ringtones/bells.ogg", 180000, "is_ringtone");
        device.audio("Chime", "/sdcard/Notifications/chime.ogg", 2000, "is_notification");
        // The defaults point at rows 1 and 2, the order the rows were inserted above.
        setting(Settings.System.RINGTONE, DeviceProvider.MEDIA + "/1");
        setting(Settings.System.NOTIFICATION_SOUND, DeviceProvider.MEDIA + "/2");
        // Only bells is registered with ShadowMediaPlayer, at 180000 ms, since only the ringtone
        // is played from the media table.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Ringtones/bells.ogg"), new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    static void setting(String name, String value) {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), name, value);
    }

    static RingtongManagerActivity open() {
        return Robolectric.buildActivity(RingtongManagerActivity.class).setup().get();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs what the click posted to the main looper before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDefaultsAndPlaysOneInTheBottomBar() {
        RingtongManagerActivity a = open();
        assertEquals("Bells", text(a, R.id.ringtone));
        assertEquals("Chime", text(a, R.id.noti));
        assertEquals(View.GONE, a.findViewById(R.id.playing_area).getVisibility());

        click(a, R.id.playring);
        assertEquals(View.VISIBLE, a.findViewById(R.id.playing_area).getVisibility());
        assertEquals("Bells", text(a, R.id.playing_title));
        assertEquals(DataSource.toDataSource("/sdcard/Ringtones/bells.ogg"), players.get(0).getDataSource());

        SeekBar bar = (SeekBar) a.findViewById(R.id.playing_bar);
        // The listener is called directly as if the user had dragged to 50; 01:30 is half of the
        // 180000 ms duration.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        assertEquals("01:30", text(a, R.id.playing_time));
    }

    @Test
    public void stopAndLeavingEndTheTimeUpdates() throws InterruptedException {
        ActivityController<RingtongManagerActivity> controller = Robolectric.buildActivity(RingtongManagerActivity.class).setup();
        RingtongManagerActivity a = controller.get();
        click(a, R.id.playring);
        // The poller is kept before stopping because the second play below starts another thread
        // in the same field.
        RingtongManagerActivity.PlayingUiThread poller = a.playingUiThread;
        click(a, R.id.playing_play);
        // The 1 s limit turns a poller that never ends into a failed isAlive check rather than a
        // hung test.
        poller.join(1000);
        assertFalse("stop ends the poller", poller.isAlive());

        click(a, R.id.playring);
        // Real time passes so the second poller runs on its own thread before the screen is left.
        Thread.sleep(300);
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        a.playingUiThread.join(1000);
        assertFalse("leaving ends the poller", a.playingUiThread.isAlive());
    }

    @Test
    public void aFileUriDefaultPlaysFromItsPath() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/ring.ogg"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // A file: default is played from its path rather than looked up in the media table.
        setting(Settings.System.RINGTONE, "file:///sdcard/ring.ogg");
        RingtongManagerActivity a = open();
        click(a, R.id.playring);
        assertEquals(DataSource.toDataSource("/sdcard/ring.ogg"), players.get(0).getDataSource());
    }

    @Test
    public void pickersAndContactsOpenTheirScreens() {
        RingtongManagerActivity a = open();
        click(a, R.id.gotochooseringtone);
        // The ringtone picker is started plainly; the alarm picker is started for a result.
        assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("setring"));

        click(a, R.id.gotochoosealarm);
        ShadowActivity.IntentForResult alarm = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("1", alarm.intent.getStringExtra("setalarm"));
        // An OK return from the alarm picker shows the alarm tip as a toast.
        shadowOf(a).receiveResult(alarm.intent, Activity.RESULT_OK, null);
        assertEquals(a.getString(R.string.alarmtip), ShadowToast.getTextOfLatestToast());

        click(a, R.id.gotocontactsringtone);
        assertEquals("android.permission.READ_CONTACTS", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a).clearNextStartedActivities();
        // Clears the request's started activities, then delivers the grant by hand with request
        // code 10, so the contacts screen is the next one started.
        a.onRequestPermissionsResult(10, new String[]{"android.permission.READ_CONTACTS"}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent contacts = shadowOf(a).getNextStartedActivity();
        assertEquals(ContactRingtoneManagerActivity.class.getName(), contacts.getComponent().getClassName());
    }
}
