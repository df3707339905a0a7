/*
 * Home screen: it logs an "open" analytics event, shows the installed version over an animated
 * wave and routes four buttons. Three of the buttons open file-related screens only once
 * READ_EXTERNAL_STORAGE is held. Each of those clicks goes through
 * LauncherActivityPermissionsDispatcher, which either calls the matching @NeedsPermission method
 * at once or requests the permission. The answer then comes back through
 * onRequestPermissionsResult to the action or to one of the two denial handlers. The fourth button
 * opens url with ACTION_VIEW.
 */
package com.fenrivex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.gelitenight.waveview.library.WaveView;
import com.gelitenight.waveview.sample.WaveHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import ellevia.fenrivex.R;

@RuntimePermissions
public class LauncherActivity extends AppCompatActivity {


    private FirebaseAnalytics mFirebaseAnalytics;
    String url = "http://api.openspeech.cn/kyls/APP_ID_PLACEHOLDER";


    private int mBorderColor = Color.parseColor("#44FFFFFF");
    private int mBorderWidth = 10;
    WaveHelper mWaveHelper;

    WaveView waveView;

    int height;
    int width;


    /**
     * Fills width and height in dp, which onCreate passes to WaveHelper, so it must run before the
     * helper is built.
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
     * Multiplies by density and truncates, so 3 dp at density 1.5 gives 4 px.
     */
    private int convertDpToPixel(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density);
        return px;
    }

    /**
     * Divides by density and truncates, so 1081 px at density 3.0 gives 360 dp.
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
        setContentView(R.layout.launcher);
        getScreenPx();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        View system = findViewById(R.id.systemlib);


        // Logs an event named "open", with no parameters, each time onCreate runs.
        mFirebaseAnalytics.logEvent("open", null);
        system.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the dispatcher rather than selectFile, so the permission is checked or
                // requested first.
                LauncherActivityPermissionsDispatcher.selectFileWithCheck(LauncherActivity.this);
            }
        });


        View mywork = findViewById(R.id.mywork);
        mywork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LauncherActivityPermissionsDispatcher.gotoMyWorkWithCheck(LauncherActivity.this);
            }
        });

        View managerv = findViewById(R.id.ringtonmanager);
        managerv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LauncherActivityPermissionsDispatcher.gotoRingtoneManagerWithCheck(LauncherActivity.this);
            }
        });


        // This button needs no permission, so it calls open directly.
        findViewById(R.id.cailin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });



        waveView = (WaveView) findViewById(R.id.wave);
        waveView.setBorder(mBorderWidth, mBorderColor);


        mWaveHelper = new WaveHelper(waveView, width, height);
        waveView.setShapeType(WaveView.ShapeType.SQUARE);


        waveView.setBorder(0, 0);
        waveView.setWaveColor(
                Color.parseColor("#40C2185B"),
                Color.parseColor("#80C2185B"));


        TextView appname = (TextView) findViewById(R.id.appname);
        appname.setTextColor(Color.WHITE);
        TextView appver = (TextView) findViewById(R.id.appver);
        appver.setTextColor(Color.WHITE);

        // If the lookup fails, the version label keeps its layout text and the exception is only
        // logged.
        PackageManager manager = getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            appver.setText("Ver " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }




    }

    /**
     * The dispatcher calls this on a denial that may still be asked again. It also calls it when a
     * target SDK below 23 lacks the permission.
     */
    @OnPermissionDenied("android.permission.READ_EXTERNAL_STORAGE")
    void showTip() {
        Util.showDialog(this, R.string.missingexternalpermission);
    }

/**
 * Any exception from parsing the address or starting the activity is swallowed, for example when
 * no app can handle the address, so the tap then does nothing.
 */
void open(){
    try {
        Uri uri = Uri.parse(url);

        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    } catch (Exception e) {

    }
}

    /**
     * The dispatcher calls this when the user has chosen not to be asked again, because a new
     * request would show no prompt.
     */
    @OnNeverAskAgain("android.permission.READ_EXTERNAL_STORAGE")
    void showMissingPermissionDialog() {
        Util.showPermission_Never_Ask_Dialog(this, R.string.missingexternalpermission);

    }


    /**
     * selectFile and gotoMyWork open the same activity and differ only in the extras, which
     * FenrivexSelectActivity reads.
     */
    @NeedsPermission("android.permission.READ_EXTERNAL_STORAGE")
    void selectFile() {
        Intent i = new Intent(this, FenrivexSelectActivity.class);
        i.putExtra("filter", 1);
        i.putExtra("my", false);
        i.putExtra("itemaction", 1);
        startActivity(i);
    }


    @NeedsPermission("android.permission.READ_EXTERNAL_STORAGE")
    void gotoMyWork() {
        Intent i = new Intent(this, FenrivexSelectActivity.class);
        i.putExtra("filter", 5);
        i.putExtra("my", true);
        i.putExtra("itemaction", 0);
        startActivity(i);
    }


    /**
     * Opens the ringtone manager with no extras. Like the two methods above, it runs only once the
     * permission is held.
     */
    @NeedsPermission("android.permission.READ_EXTERNAL_STORAGE")
    void gotoRingtoneManager() {
        Intent i = new Intent(this, RingtongManagerActivity.class);

        startActivity(i);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWaveHelper.cancel();
    }

    /**
     * Must forward the result. Without it, a granted request would never reach selectFile,
     * gotoMyWork or gotoRingtoneManager.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LauncherActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWaveHelper.start();
    }
}
