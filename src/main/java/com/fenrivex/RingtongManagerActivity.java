/*
 * Shows the titles of the device's current default ringtone and notification sound, opens
 * selection screens, and plays a preview of either sound in a bottom bar. Opening contact
 * ringtones goes through RingtongManagerActivityPermissionsDispatcher, which requires
 * READ_CONTACTS first. A preview builds a MediaPlayer in playRingToneInBottom and starts a
 * PlayingUiThread that polls it and posts time and progress updates through mHandler. The player,
 * duration, dragging and isplayEnd fields are shared by the play method, the bar's listeners, the
 * polling thread and onStop. onStop tears all of this down.
 */
package com.fenrivex;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gelitenight.waveview.library.WaveView;
import com.gelitenight.waveview.sample.WaveHelper;

import java.io.File;
import java.io.IOException;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import ellevia.fenrivex.R;

@RuntimePermissions
public class RingtongManagerActivity extends AppCompatActivity {

    /**
     * Preview buttons are hidden whenever getFileName yields an empty title, so nothing can be
     * played without a readable source.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringtonemanager);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final ViewGroup playingarea = (ViewGroup) findViewById(R.id.playing_area);
        playingarea.setVisibility(View.GONE);
        // A Handler built here is bound to the main thread's looper, so the Runnables that
        // PlayingUiThread posts can touch views.
        mHandler = new Handler();
        final TextView ring = (TextView) findViewById(R.id.ringtone);
        final TextView noti = (TextView) findViewById(R.id.noti);
        final TextView alarm = (TextView) findViewById(R.id.alarm);

        alarm.setVisibility(View.GONE);//隐藏alarm的控件
        // If no default is set and the URI is null, uri.getScheme throws inside getFileName's try,
        // and the title becomes "".
        ring.setText(getFileName(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)));
        noti.setText(getFileName(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION)));

        //显示联系人铃声
        findViewById(R.id.gotocontactsringtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        // When READ_CONTACTS is already held, the dispatcher calls
                        // gotoContactRingtone at once. Otherwise it requests the permission, and
                        // the flow continues in onRequestPermissionsResult.
                        RingtongManagerActivityPermissionsDispatcher.gotoContactRingtoneWithCheck(RingtongManagerActivity.this);
            }
        });
        //显示铃声
        findViewById(R.id.gotochooseringtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // The extra only marks which kind of sound to choose; the ring, notification and
                // alarm buttons differ only in this key.
                i.putExtra("setring", "1");
                i.setClass(RingtongManagerActivity.this, FenrivexSelectActivity.class);
                startActivity(i);
            }
        });
        //显示通知
        findViewById(R.id.gotochoosenoti).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("setnoti", "1");
                i.setClass(RingtongManagerActivity.this, FenrivexSelectActivity.class);
                startActivity(i);
            }
        });
        //显示闹钟
        findViewById(R.id.gotochoosealarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("setalarm", "1");
                i.setClass(RingtongManagerActivity.this, FenrivexSelectActivity.class);
                // Only the alarm chooser is started for a result; request code 777 is matched in
                // onActivityResult.
                startActivityForResult(i, 777);
            }
        });

        if (TextUtils.isEmpty(ring.getText())) {
            findViewById(R.id.playring).setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(noti.getText())) {
            findViewById(R.id.playnoti).setVisibility(View.GONE);
        }

        // The alarm preview button is always hidden here and is never made visible again.
        findViewById(R.id.palyalarm).setVisibility(View.GONE);

        //播放铃声
        findViewById(R.id.playring).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrivexSelectActivity.Ringtone r = new FenrivexSelectActivity.Ringtone();
                r.title = (String) ring.getText();
                // The path is resolved fresh from the current default URI on each click, so a
                // changed default is picked up.
                r.data = getFilePath(RingtoneManager.getActualDefaultRingtoneUri(RingtongManagerActivity.this, RingtoneManager.TYPE_RINGTONE));
                playRingToneInBottom(r);
            }
        });

        //播放通知
        findViewById(R.id.playnoti).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrivexSelectActivity.Ringtone r = new FenrivexSelectActivity.Ringtone();
                r.title = (String) noti.getText();
                r.data = getFilePath(RingtoneManager.getActualDefaultRingtoneUri(RingtongManagerActivity.this, RingtoneManager.TYPE_NOTIFICATION));
                playRingToneInBottom(r);
            }
        });
        //播放闹钟
        findViewById(R.id.palyalarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrivexSelectActivity.Ringtone r = new FenrivexSelectActivity.Ringtone();
                r.title = (String) alarm.getText();
                r.data = getFilePath(RingtoneManager.getActualDefaultRingtoneUri(RingtongManagerActivity.this, RingtoneManager.TYPE_ALARM));
                playRingToneInBottom(r);
            }
        });
    }

    /**
     * The titles and buttons are recomputed on every return. Both branches set visibility
     * explicitly, because onCreate or an earlier resume may have hidden a button that now has a
     * title.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final TextView ring = (TextView) findViewById(R.id.ringtone);
        final TextView noti = (TextView) findViewById(R.id.noti);
        ring.setText(getFileName(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)));
        noti.setText(getFileName(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION)));
        if(TextUtils.isEmpty(ring.getText())){
            findViewById(R.id.playring).setVisibility(View.GONE);
        }else{
            findViewById(R.id.playring).setVisibility(View.VISIBLE);
        }
        if(TextUtils.isEmpty(noti.getText())){
            findViewById(R.id.playnoti).setVisibility(View.GONE);
        }else{
            findViewById(R.id.playnoti).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a playable path. For "content" URIs it returns the DATA column of the first row.
     * For "file" URIs, any other scheme, or an empty cursor, it returns the URI string
     * unchanged. Unlike getFileName, nothing here is caught, so a null URI throws.
     */
    String getFilePath(Uri uri) {
        String scheme = uri.getScheme();
        String filename = uri.toString();
        if (scheme != null) {
            if (scheme.equals("content")) {
                String[] proj = {MediaStore.Audio.Media.DATA};
                Cursor cursor = getContentResolver().query(
                        uri, proj, null, null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    int columnIndex = cursor.getColumnIndexOrThrow(
                            MediaStore.Audio.Media.DATA);
                    cursor.moveToFirst();
                    filename = cursor.getString(columnIndex);
                }
                // The cursor is closed whether or not it had rows.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return filename;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the alarm chooser (code 777, RESULT_OK) shows the alarm
        // tip.
        if(requestCode==777&&resultCode==RESULT_OK){
            Util.showalarmTip(RingtongManagerActivity.this);
        }
    }

    // Get the filename of the ringtone with a particular URI.
    String getFileName(Uri uri) {
        try {
            String filename = "";
            String scheme = uri.getScheme();
            if (scheme != null) {
                if (scheme.equals("file")) {
                    filename = uri.toString();
                } else if (scheme.equals("content")) {
                    String[] proj = {MediaStore.Audio.Media.TITLE};
                    Cursor cursor = getContentResolver().query(
                            uri, proj, null, null, null);
                    if (cursor != null && cursor.getCount() != 0) {
                        int columnIndex = cursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Media.TITLE);
                        cursor.moveToFirst();
                        filename = cursor.getString(columnIndex);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return filename;
        } catch (Exception|Error e) {
            return "";
        }
    }

    /**
     * Runs either directly, when the permission is already held, or after a grant reported through
     * the dispatcher.
     */
    @NeedsPermission(Manifest.permission.READ_CONTACTS)
    void gotoContactRingtone() {
        Intent i = new Intent();
        i.setClass(this, ContactRingtoneManagerActivity.class);
        startActivity(i);
    }

    /**
     * Shown when the user denied the request but may still be asked again, or for a pre-23 target
     * that lacks the permission.
     */
    @OnPermissionDenied(Manifest.permission.READ_CONTACTS)
    void showTip() {
        String s=(String) getText(R.string.missingcontactspermission);
        AlertDialog ad=new AlertDialog.Builder(RingtongManagerActivity.this).setMessage(s).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                try{dialog.dismiss(); }catch (Exception e){}
            }
        }).create();
        ad.show();
    }

    /**
     * Reached when a denial comes with no rationale flag, which the dispatcher treats as "never
     * ask again".
     */
    @OnNeverAskAgain(Manifest.permission.READ_CONTACTS)
    void showMissingPermissionDialog(){
        Util.showPermission_Never_Ask_Dialog(this, R.string.missingcontactspermission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding is required; without it a granted request would never open the contacts
        // screen.
        RingtongManagerActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The one live player. A new preview or onStop replaces it or sets it to null.
     */
    private MediaPlayer mPlayer;
    /**
     * True while the user holds the seek bar thumb; the polling updates skip so they do not move
     * the thumb back.
     */
    boolean dragging;
    boolean isplaying;
    /**
     * Set by the completion listener, so that the stop button restarts playback instead of
     * stopping it.
     */
    boolean isplayEnd;
    Handler mHandler;
    WaveHelper mWaveHelper;
    WaveView waveView;
    private int mBorderColor = Color.parseColor("#44FFFFFF");
    private int mBorderWidth = 10;

    // Updates the playing time and progress bar while the player is running.
    class PlayingUiThread extends Thread {
        boolean stop;
        long musiclen;
        TextView playing_time;
        SeekBar playing_bar;
        Handler mHandler;

        public PlayingUiThread(long musiclen, TextView playing_time, SeekBar playing_bar, Handler mHandler) {
            this.musiclen = musiclen;
            this.playing_time = playing_time;
            this.playing_bar = playing_bar;
            this.mHandler = mHandler;
        }

        @Override
        public void run() {
            super.run();
            while (!stop) {
                try {
                    // Nothing is posted once playback ends, so the 100 that the completion
                    // listener set on the bar stays in place.
                    if (mPlayer!=null&&mPlayer.isPlaying()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because stop or dragging may
                                // have changed between posting and running.
                                if (!dragging && !stop) {
                                    long t = mPlayer.getCurrentPosition();
                                    String s = formatMYTime(t);
                                    playing_time.setText(s);
                                    Log.d("aaa","t="+t);
                                    Log.d("aaa","musiclen="+musiclen);
                                    // Example: t=1500 and musiclen=3000 give 150000/3000 = 50.
                                    // Multiplying first in long keeps sub-percent precision.
                                    playing_bar.setProgress((int) ((t * 100) / musiclen));
                                }
                            }
                        });
                    }
                } catch (Exception|Error e) {

                }
                try {
                    // 200 ms gives about five updates a second.
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }
    PlayingUiThread playingUiThread;
    /**
     * Milliseconds, set in onPrepared; the seek bar uses it to turn a percentage into a position.
     */
    long duration;
    /**
     * Stops any earlier preview, shows the bar for r, wires the stop button and seek bar to a new
     * MediaPlayer, and starts playback and polling once the player is prepared.
     */
    private void playRingToneInBottom(final FenrivexSelectActivity.Ringtone r) {
        isplaying = true;
        isplayEnd = false;
        // Releasing the earlier player first keeps a single preview audible.
        if (mPlayer != null) {
            try {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final ViewGroup playingarea = (ViewGroup) findViewById(R.id.playing_area);
        playingarea.setVisibility(View.VISIBLE);
        final TextView title = (TextView) playingarea.findViewById(R.id.playing_title);
        final TextView time = (TextView) playingarea.findViewById(R.id.playing_time);
        final SeekBar bar = (SeekBar) playingarea.findViewById(R.id.playing_bar);
        final ImageView stop = (ImageView) playingarea.findViewById(R.id.playing_play);
        stop.setImageResource(R.drawable.stop);
        String mFilename = r.data.replaceFirst("file://", "");
        mFilename = mFilename.replaceAll("%20", " ");
        final File mFile = new File(mFilename);
        // 停止播放
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // While playing, the button stops polling, releases the player and hides the
                    // bar. The released object stays in mPlayer until the next preview or onStop.
                    if (mPlayer.isPlaying()) {
                        playingUiThread.stop = true;
                        mPlayer.stop();
                        mPlayer.release();
                        playingarea.setVisibility(View.GONE);
                    } else {
                        // After completion the player is in the stopped state, and reset returns
                        // it to idle so that setDataSource is allowed again.
                        if (isplayEnd) {
                            isplayEnd = false;
                            stop.setImageResource(R.drawable.stop);
                            bar.setProgress(0);
                            time.setText("00:00");
                            mPlayer.reset();
                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mPlayer.setDataSource(mFile.getAbsolutePath());
                            mPlayer.prepare();
                            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                }
                            });

                            // No new polling thread is made here. The earlier one was never
                            // stopped by completion, so it resumes updating as soon as isPlaying
                            // is true again.
                            mPlayer.start();

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }

            }
        });
        title.setText(r.title);
        time.setText("00:00");

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//SeekBar.changeProgress也会执行事件
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress是通过拖动改变进度条时的进度
                if (fromUser) {
                    // Example: progress 25 with duration 8000 gives 2000 ms, shown as "00:02". The
                    // player only seeks when the drag ends.
                    long t = (progress * duration) / 100;
                    String s = formatMYTime(t);
                    time.setText(s);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 开始拖动SeekBar
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 停止拖动SeekBar
                // 首先把移动状态改为false
                dragging = false;
                // 获取当前进度
                try {
                    if (mPlayer != null) {
                        if (mPlayer.isPlaying()) {
                            // Same conversion: duration 8000 and progress 25 seek to 2000 ms.
                            mPlayer.seekTo((int) (duration * seekBar.getProgress() / 100L));
                        } else {
                            // A finished player is rebuilt from the same file, and onPrepared
                            // seeks to the chosen spot before starting. The completion listener is
                            // set again, matching the initial one.
                            isplayEnd = false;
                            stop.setImageResource(R.drawable.stop);

                            mPlayer.reset();
                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mPlayer.setDataSource(mFile.getAbsolutePath());
                            mPlayer.prepare();
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    try {
                                        mp.stop();
                                    } catch (Exception|Error e) {

                                    }
                                    isplayEnd = true;
                                    stop.setImageResource(R.drawable.play);
                                    bar.setProgress(100);
                                }
                            });
                            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mPlayer.seekTo((int) (duration * seekBar.getProgress() / 100L));
                                    mPlayer.start();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }

            }
        });

        // A fresh player for every preview. The completion listener is set before the source, so
        // it is in place for this playback.
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    mp.stop();
                } catch (Exception|Error e) {

                }
                isplayEnd = true;
                // The play icon, together with isplayEnd, tells the stop button to restart rather
                // than stop.
                stop.setImageResource(R.drawable.play);
                bar.setProgress(100);
            }
        });
        try {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(mFile.getAbsolutePath());
            // prepare blocks until the file is ready. Only IOException is caught here; other
            // exceptions reach the click that started the preview.
            mPlayer.prepare();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Starts playback, retires any previous polling thread, records duration for
                    // the seek bar, and starts a new poller given the same length.
                    try {
                        mPlayer.start();
                        if (playingUiThread != null) {
                            playingUiThread.stop = true;
                        }
                        duration = mPlayer.getDuration();
                        playingUiThread = new PlayingUiThread(mPlayer.getDuration(), time, bar, mHandler);
                        playingUiThread.start();
                    } catch (Exception e) {
                    }


                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Formats milliseconds as "HH:MM:SS" and drops the hour part when it is zero. Example: 3725000
     * gives hour 1, minute 2 and second 5, so "01:02:05". 2000 gives "00:00:02", which becomes
     * "00:02".
     */
    String formatMYTime(long time) {
        System.out.println("time=" + time);
        // Get hours, minutes, and seconds.
        String timeCount;
        // 1000*3600*100 = 360,000,000 fits in an int. Times of 100 hours or more give "00:00:00",
        // which keeps the hour at two digits.
        if (time >= (1000 * 3600 * 100)) {
            timeCount = "00:00:00";
        } else {
            long hour = time / (1000 * 3600);
            String shour = "0" + hour;
            System.out.println("hour=" + shour);
            // Prefixing "0" and keeping the last two characters pads to two digits: "05" stays
            // "05", and "012" becomes "12".
            shour = shour.substring(shour.length() - 2, shour.length());
            System.out.println("hour2=" + shour);
            long minue = (time - hour * 1000 * 3600) / (1000 * 60);
            String sminue = "0" + minue;
            System.out.println("minue=" + sminue);
            sminue = sminue.substring(sminue.length() - 2, sminue.length());
            System.out.println("minue2=" + sminue);
            long sec = (time - hour * 1000 * 3600 - minue * 60 * 1000) / 1000;
            String ssec = "0" + sec;
            System.out.println("sec=" + ssec);
            ssec = ssec.substring(ssec.length() - 2, ssec.length());
            System.out.println("sec2=" + ssec);
            timeCount = shour + ":" + sminue + ":" + ssec;
            System.out.println("timeCount=" + timeCount);
            // Only a zero hour produces the leading "00:", because minutes and seconds follow it.
            if (timeCount.startsWith("00:")) {
                timeCount = timeCount.substring(3);
            }
        }
        return timeCount;
    }
    /**
     * Playback and its time updates end when the screen is hidden, and the bar is hidden with it,
     * so a return starts from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        findViewById(R.id.playing_area).setVisibility(View.GONE);
        if (playingUiThread != null) {
            playingUiThread.stop = true;
        }
        if (mPlayer != null) {
            try {
                // Any exception from stop or release, for example from a player the stop button
                // already released, is swallowed. In that case mPlayer is not set to null.
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;

            } catch (Exception e) {

            }
        }
    }
}
