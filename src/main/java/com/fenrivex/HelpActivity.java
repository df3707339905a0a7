/*
 * Runs a self-playing tutorial over a WindowedSeekBar. A hand hint shakes, then playback moves
 * from 20 to 30 percent and the rewind button flashes red. Playback then runs on to 70 percent,
 * the fast-forward button flashes, and the replay button is enabled. Each step starts from the
 * previous step's animation-end callback or from the end of a worker thread, so playAction1 to
 * playAction5 run in a fixed order; replay restarts the chain at playAction1. The field curplayP
 * carries the play position between steps and threads, and worker threads post every view change
 * back with runOnUiThread.
 */
package com.fenrivex;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.gelitenight.waveview.library.WaveView;
import com.gelitenight.waveview.sample.WaveHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import ellevia.fenrivex.R;

public class HelpActivity extends AppCompatActivity {


    private FirebaseAnalytics mFirebaseAnalytics;


    private TextView mEndText;
    private TextView mStartText;
    private TextView addStart;
    private TextView decreaseStart;

    private TextView addend;
    private TextView decreaseEnd;


    private int mBorderColor = Color.parseColor("#44FFFFFF");
    private int mBorderWidth = 10;
    WaveHelper mWaveHelper;

    WaveView waveView;
    WindowedSeekBar bar;
    View hand1, hand3;


    /**
     * The patterns are held in fs in order of fractional-digit count, 0 to 3. formatMYTime sets
     * the time zone on the shared format3 instance itself, so that change stays on the object.
     */
    SimpleDateFormat format0 = new SimpleDateFormat("mm:ss");
    SimpleDateFormat format1 = new SimpleDateFormat("mm:ss:S");
    SimpleDateFormat format2 = new SimpleDateFormat("mm:ss:SS");
    SimpleDateFormat format3 = new SimpleDateFormat("mm:ss.SSS");
    SimpleDateFormat[] fs = new SimpleDateFormat[]{format0, format1, format2, format3};
    /**
     * Length of the demo track in milliseconds. A play percent p maps to totaltime * p / 100, so
     * 20 percent is 6000 ms.
     */
    long totaltime = 30 * 1000;
    /**
     * ARGB colour for the button the tutorial is pointing at, and for the replay and ok labels
     * once they are enabled.
     */
    int redcolor = 0xffc93772;
    TextView playtime;
    ImageView playbutton;

    /**
     * Screen height and width in dp, filled by getScreenPx.
     */
    int height;
    int width;


    /**
     * Reads the default display's pixel size and stores it in dp (1080 px at density 3.0 gives
     * 360). It logs the raw pixel counts.
     */
    void getScreenPx() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = convertPixelToDp(dm.widthPixels);
        height = convertPixelToDp(dm.heightPixels);
        System.out.println("heigth : " + dm.heightPixels);
        System.out.println("width : " + dm.widthPixels);
    }

    /**
     * Multiplies by density and truncates toward zero, so 3 dp at density 1.5 gives 4 px (4.5
     * truncated).
     */
    private int convertDpToPixel(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density);
        return px;
    }

    /**
     * The cast truncates, so 1081 px at density 3.0 gives 360 dp.
     */
    private int convertPixelToDp(int pixel) {

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int dp = (int) (pixel / displayMetrics.density);
        return dp;

    }


    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All view setup and the first tutorial step happen here, so each new instance of the
        // activity starts the demo from the beginning.
        initUI();

    }

    void initUI() {
        setContentView(R.layout.help);
        playbutton = (ImageView) findViewById(R.id.playbutton);
        playtime = (TextView) findViewById(R.id.playseconds2);
        getScreenPx();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        waveView = (WaveView) findViewById(R.id.wave);
        waveView.setBorder(mBorderWidth, mBorderColor);

        // The helper drives the wave animation. It is started in onResume, which runs after
        // onCreate, and cancelled in onPause.
        mWaveHelper = new WaveHelper(waveView);
        waveView.setShapeType(WaveView.ShapeType.SQUARE);


        // Clears the border set just above, so the wave is drawn with no border.
        waveView.setBorder(0, 0);
        waveView.setWaveColor(
                Color.parseColor("#40C2185B"),
                Color.parseColor("#80C2185B"));


        bar = (WindowedSeekBar) findViewById(R.id.windowedseekbar);


        bar.helpMode = true;
        hand1 = findViewById(R.id.hand1);
        hand3 = findViewById(R.id.hand3);
        // Both hand hints start hidden. playAction1 shows hand1; hand3 is only ever set to GONE in
        // this class.
        hand1.setVisibility(View.GONE);
        hand3.setVisibility(View.GONE);

        mStartText = (TextView) findViewById(R.id.starttext);
        mStartText.setText("");

        addStart = ((TextView) findViewById(R.id.increasestart));
        decreaseStart = ((TextView) findViewById(R.id.descreasestart));
        addend = ((TextView) findViewById(R.id.increaseend));
        decreaseEnd = ((TextView) findViewById(R.id.descreaseend));
        mEndText = (TextView) findViewById(R.id.endtext);



        // The start and end adjust buttons stay hidden until playAction3 and playAction5 reveal
        // them.
        addStart.setVisibility(View.INVISIBLE);
        decreaseStart.setVisibility(View.INVISIBLE);
        decreaseEnd.setVisibility(View.INVISIBLE);
        addend.setVisibility(View.INVISIBLE);


        playAction1();


        // Finishes the activity at any point in the demo. enableReplay later registers the same
        // action again and colours the label.
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    /**
     * Step 1 shows the hand hint, spans the window over the whole bar (0 to 100) and puts the play
     * marker at 20. It shows 00:06.00 as the play time (30000 * 20 / 100 = 6000 ms). When the
     * hand's shake ends, the marker is set to 30 and playAction2 starts.
     */
    void playAction1() {

        hand1.setVisibility(View.VISIBLE);
        bar.setThumbPosition(0, 100);
        bar.setPlayPercent(20);
        mStartText.setText("");

        mEndText.setText("");
        // curplayP is a double so that playAction2 can step it by 0.5.
        curplayP = 20;
        ((TextView) findViewById(R.id.helptext1)).setText(R.string.help1);

        playtime.setText(
                formatMYTime((long) (totaltime * curplayP / 100), 0)
        );
        Animation f = AnimationUtils.loadAnimation(this, R.anim.shakeendless2);
        f.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {


            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // playAction2 immediately resets the marker and curplayP to 20, so this 30 is
                // replaced straight away.
                bar.setPlayPercent(30);
                playAction2();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        hand1.startAnimation(f);
    }

    /**
     * Always formats with format3 ("mm:ss.SSS") in UTC, so the zone adds no offset; digit does not
     * change the result.
     */
    String formatMYTime(long mmseconds, int digit) {


        // Treats the duration as an epoch offset. In UTC, 6000 ms formats as 00:06.000.
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(mmseconds);
        SimpleDateFormat format = format3;
        // Without UTC, a zone with a non-whole-hour offset such as +05:30 would shift the minutes
        // field.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));


        String s = format.format(c2.getTime());

        // Drops the last millisecond digit to leave hundredths, so 00:07.500 becomes 00:07.50. A
        // duration of an hour or more wraps, because the pattern has no hour field.
        return s.substring(0, s.length() - 1);
    }

    void putHandOn() {

    }

    /**
     * Play position in percent, shared by the steps and the worker threads. Each posted runnable
     * reads the field when it runs, not when it was posted.
     */
    double curplayP;

    /**
     * Step 2 hides the hand, shows the stop icon and moves the marker from 20 to 30 on a worker
     * thread. It then flashes the rewind button red, and when that shake ends, playAction3 and
     * playAction4 run in that order.
     */
    void playAction2() {


        hand1.setVisibility(View.INVISIBLE);
        hand1.invalidate();
        playbutton.setImageResource(R.drawable.stop);
        curplayP = 20;
        ((TextView) findViewById(R.id.helptext1)).setText(R.string.help2);
        bar.setPlayPercent(20);
        new Thread() {
            @Override
            public void run() {
                // Takes 20 steps of 0.5 with a 50 ms sleep each, about one second. 0.5 is exact in
                // binary, so the loop stops at exactly 30.
                while (curplayP < 30) {
                    curplayP += 0.5;
                    // Views may only be changed on the UI thread, so each update is posted back to
                    // it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bar.setPlayPercent(curplayP);
                            playtime.setText(
                                    formatMYTime((long) (totaltime * curplayP / 100), 0)
                            );
                        }
                    });
                    // An interrupt is only logged, and the loop goes on until curplayP reaches 30.
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                // Posted after the last progress update, so it runs after those updates in the UI
                // thread's queue.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View v = findViewById(R.id.rew);
                        v.setBackgroundResource(R.drawable.buttonbg_red);
                        Animation f = AnimationUtils.loadAnimation(HelpActivity.this, R.anim.shakeendless2);
                        TextView t1 = (TextView) findViewById(R.id.rewtextview);
                        t1.setTextColor(redcolor);
                        f.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {


                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // playAction3 must come first. It writes the start label from
                                // curplayP (30, shown as 00:09.00) before playAction4's thread
                                // starts raising the value.
                                playAction3();
                                playAction4();



                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        v.startAnimation(f);


                    }
                });
            }
        }.start(); //new Thread


    }

    /**
     * Undoes the red highlight: it detaches any animation, restores the plain background and sets
     * the text back to black.
     */
    void normal(View layout, TextView t) {
        layout.setAnimation(null);
        layout.setBackgroundResource(R.drawable.buttonbg);
        t.setTextColor(Color.BLACK);
    }

    void normal1() {
        normal(findViewById(R.id.rew), (TextView) findViewById(R.id.rewtextview));
    }

    void normal2() {
        normal(findViewById(R.id.ffwd), (TextView) findViewById(R.id.fwdtextview));
    }

    /**
     * Step 3 explains the window start, shows the start adjust buttons, labels the start with the
     * current time and returns the rewind button to normal.
     */
    void playAction3() {
        ((TextView) findViewById(R.id.helptext1)).setText(R.string.help3);
        addStart.setVisibility(View.VISIBLE);
        decreaseStart.setVisibility(View.VISIBLE);
        mStartText.setText(
                formatMYTime((long) (totaltime * curplayP / 100), 0)

        );
        // Moves the start thumb to just above 30; the end stays at 100.
        bar.setThumbPosition(30.000001907348633, 100);
        normal1();

    }

    /**
     * Step 4 continues playback from 30 to 70 on a worker thread, then flashes fast-forward red.
     * When that shake ends, playAction5 and enableReplay run.
     */
    void playAction4() {
        hand3.setVisibility(View.GONE);
        new Thread() {
            @Override
            public void run() {
                // Takes 40 whole steps with a 50 ms sleep each, about two seconds. The steps are
                // exact from 30, so the loop stops at 70.
                while (curplayP < 70) {
                    curplayP += 1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bar.setPlayPercent(curplayP);
                            playtime.setText(
                                    formatMYTime((long) (totaltime * curplayP / 100), 0)
                            );
                        }
                    });
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View v = findViewById(R.id.ffwd);
                        v.setBackgroundResource(R.drawable.buttonbg_red);
                        Animation f = AnimationUtils.loadAnimation(HelpActivity.this, R.anim.shakeendless2);
                        f.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {


                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // At this point curplayP is 70, so playAction5 labels the end
                                // 00:21.00 (30000 * 70 / 100 = 21000 ms).
                                playAction5();
                                enableReplay();

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        v.startAnimation(f);


                        TextView t1 = (TextView) findViewById(R.id.fwdtextview);
                        t1.setTextColor(redcolor);


                    }
                });
            }
        }.start(); //new Thread
    }

    /**
     * Greys out replay, hides all four adjust buttons again and restarts at step 1. playAction1
     * resets the thumbs, marker and labels itself.
     */
    void replay(){
        disableReplay();
        addStart.setVisibility(View.INVISIBLE);
        decreaseStart.setVisibility(View.INVISIBLE);
        decreaseEnd.setVisibility(View.INVISIBLE);
        addend.setVisibility(View.INVISIBLE);
        playAction1();
    }

    /**
     * Runs once the demo has finished. It colours replay and ok red and makes a replay tap restart
     * the demo.
     */
    void enableReplay(){
        TextView t = (TextView) findViewById(R.id.replay);
        t.setTextColor(redcolor);
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replay();
            }
        });
        TextView t2 = (TextView) findViewById(R.id.ok);
        t2.setTextColor(redcolor);
        t2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    /**
     * Greys out replay and installs a listener that does nothing, so a tap during a running demo
     * starts nothing.
     */
    void disableReplay(){
        TextView t = (TextView) findViewById(R.id.replay);
        t.setTextColor(0xffaaaaaa);
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }

    /**
     * Step 5 restores fast-forward, shows the play icon and the end adjust buttons, and labels the
     * end at 70 percent. It pulls the window end in to 70 and puts the marker back at 0.
     */
    void playAction5() {
        normal2();
        playbutton.setImageResource(R.drawable.play);
        addend.setVisibility(View.VISIBLE);
        decreaseEnd.setVisibility(View.VISIBLE);
        mEndText.setText(
                formatMYTime((long) (totaltime * curplayP / 100), 0)
        );
        bar.setThumbPosition(30.000001907348633, 70);
        bar.setPlayPercent(0);


    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the wave animation while the activity is in the background; onResume restarts it.
        mWaveHelper.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWaveHelper.start();
    }
}
