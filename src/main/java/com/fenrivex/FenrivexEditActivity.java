/*
 * Plays one audio file, lets the user mark a window of it in milliseconds, and writes that window
 * to a new file. The player exists only between onStart and onStop, while duration, start, end and
 * playPos live on the activity and survive that cycle. setSelection and showPlayPos turn ms into
 * percentages for the texts and WindowedSeekBar, and onSeek turns a touch back into ms. save reads
 * the input, has cut build the clip bytes, registers the file in the media store and sends the
 * chosen default through the permissions dispatcher.
 */
package com.fenrivex;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import ellevia.fenrivex.R;

/**
 * Cuts a clip out of the file it is started with (extra "path"): the start and the end are set
 * from the play position or moved by STEP, and save writes [start, end] to a new file in FOLDER,
 * adds it to the media store and offers it as ringtone, notification or alarm.
 */
@RuntimePermissions
public class FenrivexEditActivity extends AppCompatActivity implements View.OnClickListener,
        MediaPlayer.OnCompletionListener, WindowedSeekBar.OnSeekListener {

    /**
     * The folder under external storage the clips are saved in. The select list's "my" filter
     * lists this folder.
     */
    static final String FOLDER = "Fenrivex";
    /** How far, in ms, the + and - buttons move the start or the end. */
    static final long STEP = 100;

    private static final int[] BUTTONS = {R.id.playbutton, R.id.increasestart, R.id.descreasestart,
            R.id.increaseend, R.id.descreaseend, R.id.rew, R.id.ffwd, R.id.save, R.id.help};

    MediaPlayer mPlayer;
    String path;
    /** All in ms: the file's length, the selection, and the play cursor. */
    long duration, start, end, playPos;
    WindowedSeekBar bar;
    TextView mStartText, mEndText, playtime;
    ImageView playbutton;
    Handler mHandler = new Handler();

    /** Moves the cursor with the playback while the player runs. */
    Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 100 ms only while playing, so a pause, the completion or the
            // release ends the loop. The play click posts it again.
            if (mPlayer != null && mPlayer.isPlaying()) {
                playPos = mPlayer.getCurrentPosition();
                showPlayPos();
                mHandler.postDelayed(this, 100);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);
        path = getIntent().getStringExtra("path");
        bar = (WindowedSeekBar) findViewById(R.id.windowedseekbar);
        bar.setOnSeekListener(this);
        playtime = (TextView) findViewById(R.id.playseconds2);
        playbutton = (ImageView) findViewById(R.id.playbutton);
        mStartText = (TextView) findViewById(R.id.starttext);
        mEndText = (TextView) findViewById(R.id.endtext);
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * The player is opened here and released in onStop; the selection starts as the whole file.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepare();
        } catch (Exception e) {
            Toast.makeText(this, R.string.cannot_open, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // duration is kept across onStop, so coming back from HelpActivity or from the background
        // keeps the user's window instead of resetting it to the whole file.
        if (duration == 0) {
            duration = mPlayer.getDuration();
            setSelection(0, duration);
        }
        showPlayPos();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops pending ticks before the release below, and resets the icon because the released
        // player no longer plays.
        mHandler.removeCallbacks(ticker);
        playbutton.setImageResource(R.drawable.play);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.playbutton:
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    playbutton.setImageResource(R.drawable.play);
                } else {
                    // Resumes from the cursor rather than from the player's own position, so a
                    // cursor moved by a touch while paused takes effect.
                    mPlayer.seekTo((int) playPos);
                    mPlayer.start();
                    playbutton.setImageResource(R.drawable.stop);
                    mHandler.post(ticker);
                }
                break;
            // Each step moves one edge by STEP ms, and setSelection drops a move that would cross
            // the other edge or leave the file. For example, start 0 minus 100 is -100, so nothing
            // changes.
            case R.id.increasestart:
                setSelection(start + STEP, end);
                break;
            case R.id.descreasestart:
                setSelection(start - STEP, end);
                break;
            case R.id.increaseend:
                setSelection(start, end + STEP);
                break;
            case R.id.descreaseend:
                setSelection(start, end - STEP);
                break;
            // rew moves the start to the cursor and ffwd moves the end there. A cursor after the
            // end, or before the start, is rejected by setSelection.
            case R.id.rew:
                setSelection(playPos, end);
                break;
            case R.id.ffwd:
                setSelection(start, playPos);
                break;
            case R.id.save:
                save();
                break;
            case R.id.help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playbutton.setImageResource(R.drawable.play);
        // Puts the cursor back at 0. ticker ends by itself because the player no longer reports
        // playing.
        onSeek(0);
    }

    /** A touch on the bar moves the cursor, and the playback with it. */
    @Override
    public void onSeek(double percent) {
        // percent runs from 0 to 100, so 25 on a 20000 ms file gives 5000 ms.
        playPos = (long) (duration * percent / 100);
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.seekTo((int) playPos);
        }
        showPlayPos();
    }

    /** Ignored unless 0 <= s < e <= duration. */
    void setSelection(long s, long e) {
        // A window must span at least 1 ms, so a start equal to the end is refused like a reversed
        // one.
        if (s < 0 || s >= e || e > duration) {
            return;
        }
        start = s;
        end = e;
        mStartText.setText(formatMYTime(s));
        mEndText.setText(formatMYTime(e));
        bar.setThumbPosition(percent(s), percent(e));
    }

    void showPlayPos() {
        bar.setPlayPercent(percent(playPos));
        playtime.setText(formatMYTime(playPos));
    }

    private double percent(long ms) {
        // duration is 0 until the first onStart prepares the player, and 0 is returned instead of
        // dividing. 5000 ms of 20000 gives 25.0.
        return duration == 0 ? 0 : ms * 100.0 / duration;
    }

    /** "mm:ss.SS", as the tutorial shows it. */
    static String formatMYTime(long ms) {
        // 83456 ms gives 01:23.45: 1 minute, 83 s mod 60 is 23, and 456 ms is truncated to 45
        // hundredths. Minutes are not wrapped, so an hour shows as 60.
        return String.format(Locale.US, "%02d:%02d.%02d", ms / 60000, ms / 1000 % 60, ms % 1000 / 10);
    }

    void save() {
        File in = new File(path);
        String name = in.getName();
        int dot = name.lastIndexOf('.');
        // For song.mp3 with start 1000 and end 5000, the title is song_1000_5000 and the file is
        // song_1000_5000.mp3. The last dot splits off the extension, and a name without a dot gets
        // none.
        String title = (dot < 0 ? name : name.substring(0, dot)) + "_" + start + "_" + end;
        File dir = new File(Environment.getExternalStorageDirectory(), FOLDER);
        File out = new File(dir, title + (dot < 0 ? "" : name.substring(dot)));
        final Uri newUri;
        try {
            RandomAccessFile f = new RandomAccessFile(in, "r");
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            // If the folder cannot be created, the FileOutputStream constructor throws an
            // IOException and the catch below reports it.
            dir.mkdirs();
            FileOutputStream os = new FileOutputStream(out);
            os.write(cut(bytes, start, end, duration));
            os.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, out.getAbsolutePath());
            values.put(MediaStore.Audio.Media.TITLE, title);
            values.put(MediaStore.Audio.Media.DURATION, end - start);
            newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // Item 0 sets the ring, 1 the notification and any other the alarm. Each goes through the
        // dispatcher's WithCheck method, which calls the matching method below only once
        // WRITE_SETTINGS is held.
        new AlertDialog.Builder(this).setTitle(title).setItems(R.array.setas, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    FenrivexEditActivityPermissionsDispatcher.setRingWithCheck(FenrivexEditActivity.this, newUri, R.string.set_ring_done);
                } else if (which == 1) {
                    FenrivexEditActivityPermissionsDispatcher.setNotiWithCheck(FenrivexEditActivity.this, newUri, R.string.set_noti_done);
                } else {
                    FenrivexEditActivityPermissionsDispatcher.setAlarmWithCheck(FenrivexEditActivity.this, newUri, R.string.set_alarm_done);
                }
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The bytes of [start, end] ms of a file of the given duration. A RIFF WAVE file is cut by
     * whole sample frames of its data chunk, under a new 44-byte PCM header; any other file by the
     * byte range in proportion to the duration.
     */
    static byte[] cut(byte[] in, long start, long end, long duration) {
        ByteBuffer b = ByteBuffer.wrap(in).order(ByteOrder.LITTLE_ENDIAN);
        // More than 12 bytes are needed to read the tags at offsets 0 and 8. A file failing this
        // test takes the proportional cut at the end.
        if (in.length > 12 && b.getInt(0) == 0x46464952 && b.getInt(8) == 0x45564157) {
            int fmt = -1;
            // Each chunk is an 8-byte id and size, then a body padded to an even length, so a
            // 17-byte body moves pos by 26. The walk stops when no full header remains.
            for (int pos = 12; pos + 8 <= in.length; pos += 8 + b.getInt(pos + 4) + (b.getInt(pos + 4) & 1)) {
                int id = b.getInt(pos);
                if (id == 0x20746d66) { // "fmt "
                    // fmt points at the format body. A data chunk met before it is skipped.
                    fmt = pos + 8;
                } else if (id == 0x61746164 && fmt >= 0) { // "data"
                    // Offsets 4 and 12 of the format body hold the sample rate and the bytes per
                    // frame.
                    int rate = b.getInt(fmt + 4);
                    int align = b.getShort(fmt + 12);
                    // The declared size is capped by the bytes actually present, then rounded down
                    // to whole frames.
                    long frames = Math.min(b.getInt(pos + 4), in.length - pos - 8) / align;
                    // At 44100 Hz with 4-byte frames, start 1000 and end 3000 give first frame
                    // 44100 and 88200 frames, which is 352800 bytes. Both ends are capped at the
                    // last frame.
                    int from = (int) Math.min(frames, start * rate / 1000);
                    int len = (int) (Math.min(frames, end * rate / 1000) - from) * align;
                    ByteBuffer wav = ByteBuffer.allocate(44 + len).order(ByteOrder.LITTLE_ENDIAN);
                    // The header declares 36 + len as the container size and copies only the first
                    // 16 bytes of the source format body. The data chunk follows, holding the
                    // chosen frames.
                    wav.putInt(0x46464952).putInt(36 + len).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                            .put(in, fmt, 16).putInt(0x61746164).putInt(len).put(in, pos + 8 + from * align, len);
                    return wav.array();
                }
            }
        }
        // Cuts bytes in proportion to time: 1,000,000 bytes over 20000 ms with 5000 to 10000 gives
        // bytes 250000 to 500000. The product is computed in long.
        return Arrays.copyOfRange(in, (int) (in.length * start / duration), (int) (in.length * end / duration));
    }

    @NeedsPermission("android.permission.WRITE_SETTINGS")
    void setRing(Uri newUri, int set_ring_done) {
        Util.setAsDefaultRing(this, newUri);
        Toast.makeText(this, set_ring_done, Toast.LENGTH_SHORT).show();
    }

    @NeedsPermission("android.permission.WRITE_SETTINGS")
    void setNoti(Uri newUri, int set_noti_done) {
        Util.setAsDefaultNoti(this, newUri);
        Toast.makeText(this, set_noti_done, Toast.LENGTH_SHORT).show();
    }

    @NeedsPermission("android.permission.WRITE_SETTINGS")
    void setAlarm(Uri newUri, int set_alarm_done) {
        Util.setAsDefaultAlarm(this, newUri);
        Toast.makeText(this, set_alarm_done, Toast.LENGTH_SHORT).show();
        Util.checkAlarmTipShowed(this);
    }

    /**
     * The dispatcher calls this when WRITE_SETTINGS is refused, and calls
     * showMissingPermissionDialog when it may no longer ask.
     */
    @OnPermissionDenied("android.permission.WRITE_SETTINGS")
    void showTip2() {
        Util.showDialog(this, R.string.missingwritesettingspermission);
    }

    @OnNeverAskAgain("android.permission.WRITE_SETTINGS")
    void showMissingPermissionDialog() {
        Util.showPermission_Never_Ask_Dialog(this, R.string.missingwritesettingspermission);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // WRITE_SETTINGS is granted on a system settings screen, so the dispatcher learns the
        // outcome here and then runs or skips the pending set call.
        FenrivexEditActivityPermissionsDispatcher.onActivityResult(this, requestCode);
    }
}
