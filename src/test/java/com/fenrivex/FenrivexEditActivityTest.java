/*
 * Drives FenrivexEditActivity on a generated WAV file. setUp writes the file to the cache
 * directory and registers a 1000 ms duration for it with ShadowMediaPlayer. open starts the editor
 * on that path, and touch together with the rew and ffwd buttons sets the start and end marks. The
 * tests check the saved clip's bytes and header, the media row the save adds through
 * DeviceProvider, the set-as dialog with and without the write-settings app-op, the one-time alarm
 * tip and the help tutorial. writeSettings, click and text come from the sibling test classes.
 */
package com.fenrivex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.fenrivex.FenrivexSelectActivityTest.writeSettings;
import static com.fenrivex.RingtongManagerActivityTest.click;
import static com.fenrivex.RingtongManagerActivityTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;

import ellevia.fenrivex.R;

@RunWith(RobolectricTestRunner.class)
public class FenrivexEditActivityTest {

    DeviceProvider device;
    File song;
    /**
     * The whole file as written, header included; tests compare clip bytes against slices of it.
     */
    byte[] wav;

    /** One second of 16-bit stereo PCM at 8000 Hz: 8000 frames of 4 bytes, frame k holding k. */
    @Before
    public void setUp() throws IOException {
        device = DeviceProvider.register();
        ByteBuffer b = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in WAV order: the RIFF chunk size (36 + data size), a fmt size of 16,
        // format 1 for PCM, 2 channels, 8000 frames per second, 32000 bytes per second, 4-byte
        // frames, 16 bits, then the data size; the hex ints are the chunk tags.
        b.putInt(0x46464952).putInt(36 + 32000).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(8000).putInt(32000).putShort((short) 4).putShort((short) 16)
                .putInt(0x61746164).putInt(32000);
        for (int k = 0; k < 8000; k++) {
            // Each frame holds the little-endian int k, so its bytes show its index and a cut
            // taken from the wrong place fails the array comparison.
            b.putInt(k);
        }
        wav = b.array();
        song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.wav");
        FileOutputStream out = new FileOutputStream(song);
        out.write(wav);
        out.close();
        // ShadowMediaPlayer prepares only data sources registered with addMediaInfo; this one
        // lasts 1000 ms and has no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    FenrivexEditActivity open() {
        return Robolectric.buildActivity(FenrivexEditActivity.class, new Intent().putExtra("path", song.getPath())).setup().get();
    }

    static void touch(WindowedSeekBar bar, double percent) {
        // Sends only an ACTION_DOWN at the given percent of the bar's width with y = 1; on a
        // 400-pixel bar, 25 touches x = 100.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (float) (bar.getWidth() * percent / 100), 1, 0));
    }

    /** Marks 250 to 750 ms, saves, and picks the given entry of the set-as dialog. */
    Uri cutAndSetAs(FenrivexEditActivity a, int which) {
        // With the 1000 ms file, the 25% and 75% touches put the marks at 250 and 750 ms.
        touch(a.bar, 25);
        click(a, R.id.rew);
        touch(a.bar, 75);
        click(a, R.id.ffwd);
        click(a, R.id.save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        // Runs what the item click queued on the main looper before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        // The saved clip is the first row of a fresh in-memory media table, so its id is 1.
        return Uri.parse(DeviceProvider.MEDIA + "/1");
    }

    @Test
    public void playMarkAndSaveCutsTheChosenFrames() throws IOException {
        FenrivexEditActivity a = open();
        // The marks start out spanning the whole file, from 0 to its 1000 ms length.
        assertEquals("00:00.00", text(a, R.id.starttext));
        assertEquals("00:01.00", text(a, R.id.endtext));

        touch(a.bar, 25);
        click(a, R.id.playbutton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(a.mPlayer.isPlaying());
        // Playback started at the 250 ms touch and ran for 200 ms of looper time, so the position
        // is expected near 450, within 10.
        assertEquals(450, a.playPos, 10);
        click(a, R.id.playbutton);
        touch(a.bar, 25);
        click(a, R.id.rew);
        touch(a.bar, 75);
        click(a, R.id.ffwd);
        // Increasing and then decreasing the start cancel out, which leaves it at 250.
        click(a, R.id.increasestart);
        click(a, R.id.descreasestart);
        assertEquals("00:00.25", text(a, R.id.starttext));
        assertEquals("00:00.75", text(a, R.id.endtext));
        // At 90% the bar is at 900 ms, past the 750 end mark, so rew must leave the start where it
        // is.
        touch(a.bar, 90);
        click(a, R.id.rew);
        assertEquals("the start stays before the end", 250, a.start);
        a.bar.helpMode = true;
        // 900 is the position the 90% touch set, so it staying there shows the 10% touch was
        // ignored.
        touch(a.bar, 10);
        assertEquals("a bar in help mode takes no touch", 900, a.playPos);

        click(a, R.id.save);
        // The clip's name carries its start and end in ms.
        File clip = new File(Environment.getExternalStorageDirectory(), "Fenrivex/song_250_750.wav");
        byte[] out = Files.readAllBytes(clip.toPath());
        // 500 ms at 8000 frames per second is 4000 frames of 4 bytes, plus a new 44-byte header.
        assertEquals(44 + 4000 * 4, out.length);
        // Source frames 2000 to 5999, which cover 250 to 750 ms, must be copied unchanged.
        assertArrayEquals(Arrays.copyOfRange(wav, 44 + 2000 * 4, 44 + 6000 * 4), Arrays.copyOfRange(out, 44, out.length));
        // The RIFF size at byte 4 is rewritten for the shorter data: 36 + 16000.
        assertEquals(ByteBuffer.wrap(out, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), 36 + 16000);
        // Saving also inserts the clip as media row 1, with its path in _data.
        assertEquals(clip.getPath(), device.read(Uri.parse(DeviceProvider.MEDIA + "/1"), "_data"));
    }

    @Test
    public void otherFormatsAreCutByByteRange() {
        byte[] mp3 = new byte[1000];
        for (int k = 0; k < mp3.length; k++) {
            mp3[k] = (byte) k;
        }
        // For a non-WAV format the expected result is bytes 250 up to 500 of the 1000, a quarter
        // to a half, as 1000 and 2000 are of 4000.
        assertArrayEquals(Arrays.copyOfRange(mp3, 250, 500), FenrivexEditActivity.cut(mp3, 1000, 2000, 4000));
    }

    @Test
    public void setAsRingtoneWithPermission() {
        writeSettings(true);
        FenrivexEditActivity a = open();
        Uri clip = cutAndSetAs(a, 0);
        // Entry 0 of the dialog is the ringtone; with the app-op allowed the default is set at
        // once.
        assertEquals(clip, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setAsRingtoneWithoutPermissionAsksOnTheSettingsPage() {
        writeSettings(false);
        FenrivexEditActivity a = open();
        cutAndSetAs(a, 0);
        // Without the app-op, the ringtone choice opens the system write-settings page for this
        // package instead.
        Intent page = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        assertEquals("package:ellevia.fenrivex", page.getDataString());
        // Returning cancelled shows a dialog whose message starts with the missing-permission
        // text.
        shadowOf(a).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertTrue(LauncherActivityTest.message(ShadowDialog.getLatestDialog())
                .startsWith(a.getString(R.string.missingwritesettingspermission)));

        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        // A second save adds media row 2, which is why the granted result below expects /2.
        click(a, R.id.save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        page = shadowOf(a).getNextStartedActivityForResult().intent;
        writeSettings(true);
        // The app-op is allowed before the result arrives, so the OK return sets the clip that was
        // waiting as the ringtone.
        shadowOf(a).receiveResult(page, Activity.RESULT_OK, null);
        assertEquals(Uri.parse(DeviceProvider.MEDIA + "/2"), RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void firstAlarmShowsTheTipOnce() {
        writeSettings(true);
        FenrivexEditActivity a = open();
        // Entry 2 of the set-as dialog is the alarm.
        Uri clip = cutAndSetAs(a, 2);
        assertEquals(clip, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.alarmtip), LauncherActivityTest.message(tip));

        // Setting an alarm a second time opens no new dialog, so the latest one is still the tip.
        a.setAlarm(clip, R.string.set_alarm_done);
        assertSame(tip, ShadowDialog.getLatestDialog());
    }

    @Test
    public void helpRunsTheTutorialToItsEnd() throws InterruptedException {
        FenrivexEditActivity a = open();
        click(a, R.id.help);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), i.getComponent().getClassName());

        TimeZone zone = TimeZone.getDefault();
        // The activity is built while the default zone is Asia/Kolkata, five and a half hours from
        // UTC. The zone is put back right after so later tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class, i).setup();
        TimeZone.setDefault(zone);
        HelpActivity help = controller.get();
        assertEquals("a time in a half-hour zone", "00:06.00", help.formatMYTime(6000, 3));
        // Robolectric runs an endless animator out within setup; the return starts the wave again.
        controller.pause().resume().pause();
        assertEquals("the wave stops while the help is away", 0, ValueAnimator.getCurrentAnimationsCount());
        controller.resume();
        TextView replay = (TextView) help.findViewById(R.id.replay);
        // Polls up to 600 times, 60 s of looper time, until the replay label turns red at the
        // tutorial's end; the short real sleep also lets real time pass between steps.
        for (int k = 0; k < 600 && replay.getCurrentTextColor() != help.redcolor; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(help.redcolor, replay.getCurrentTextColor());
        // Pressing OK closes the help screen.
        click(help, R.id.ok);
        assertTrue(help.isFinishing());
    }
}
