/*
 * Lists the audio rows of the media store, filtered by kind and optionally to the editor's folder,
 * and acts on a tapped row. The tabs and the starting filter extra call load, which rebuilds
 * ringtones and the adapter's data in the same order, so one list position indexes both.
 * onRingtoneClick picks the action from the launch extras. Setting a default or assigning to a
 * contact goes through the permissions dispatcher, which needs both permission callbacks forwarded
 * at the end.
 */
package com.fenrivex;

import android.Manifest;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import ellevia.fenrivex.R;

/**
 * Lists the audio of the media store by kind. The extras it is started with decide what a tap on
 * a row does: "contactid" returns the row to the contacts screen, "setring", "setnoti" and
 * "setalarm" set it as that default, "itemaction" 1 opens it in the editor, and otherwise a
 * dialog offers the three defaults and the contacts.
 */
@RuntimePermissions
public class FenrivexSelectActivity extends AppCompatActivity {

    /**
     * One media store row, kept so a tap can act on the row without another query.
     */
    public static class Ringtone {
        public String title;
        /** The file's path. */
        public String data;
        /** The media store row's content URI. */
        public String contengURI;
        /** In ms. */
        public long duration;
    }

    /**
     * Filters 1 to 4, in the order of the tabs; filter 5 is all audio.
     */
    private static final String[] KINDS = {MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
    /**
     * Tab k loads filter k + 1. The last tab gives 5, beyond KINDS, so it lists all audio.
     */
    private static final int[] TABS = {R.id.tabmusic, R.id.tabring, R.id.tabnoti, R.id.tabalarm, R.id.taball};

    /** The tab whose kind is listed. PlayAnim ignores taps on it. */
    ImageView lastScaleUpView;
    /**
     * Filled in step with data: index k of both is list row k, which onItemClick relies on.
     */
    List<Ringtone> ringtones = new ArrayList<Ringtone>();
    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    SimpleAdapter myadapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select);

        for (int k = 0; k < TABS.length; k++) {
            // A fresh final copy on each pass, so each tab's listener keeps its own filter.
            final int filter = k + 1;
            PlayAnim.bindViewWithShakeAnimationClick(this, findViewById(TABS[k]), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    load(filter);
                }
            });
        }

        // Each map's title and time values fill the row's name and ring views.
        myadapter = new SimpleAdapter(this, data, R.layout.select_item,
                new String[]{"title", "time"}, new int[]{R.id.name, R.id.ring});
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(myadapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRingtoneClick(ringtones.get(position));
            }
        });

        // The extra must be 1 to 5, because it also indexes TABS.
        int filter = getIntent().getIntExtra("filter", 5);
        scaleDown((ImageView) findViewById(TABS[filter - 1]));
        load(filter);
    }

    /**
     * Lists one kind of audio; with the extra "my", only the clips in the editor's folder.
     */
    void load(int filter) {
        String selection = null;
        List<String> args = new ArrayList<String>();
        // Filters 1 to 4 require their kind's flag to be 1. With my set as well, filter 2 gives
        // IS_RINGTONE = ? AND DATA LIKE ? with the arguments 1 and %/Fenrivex/%.
        if (filter >= 1 && filter <= KINDS.length) {
            selection = KINDS[filter - 1] + " = ?";
            args.add("1");
        }
        if (getIntent().getBooleanExtra("my", false)) {
            selection = (selection == null ? "" : selection + " AND ") + MediaStore.Audio.Media.DATA + " LIKE ?";
            // Matches any path with a Fenrivex folder anywhere in it, subfolders included.
            args.add("%/" + FenrivexEditActivity.FOLDER + "/%");
        }
        // Cleared before the query, so a null cursor leaves an empty list.
        ringtones.clear();
        data.clear();
        Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION},
                selection, args.toArray(new String[0]), MediaStore.Audio.Media.TITLE + " ASC");
        if (c != null) {
            while (c.moveToNext()) {
                Ringtone r = new Ringtone();
                // Columns are read by their index in the projection above. The row's URI is the
                // table URI plus its _ID.
                r.contengURI = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0)).toString();
                r.title = c.getString(1);
                r.data = c.getString(2);
                r.duration = c.getLong(3);
                ringtones.add(r);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("title", r.title);
                // Shows whole minutes and seconds only: 83456 ms shows as 01:23.
                map.put("time", String.format(Locale.US, "%02d:%02d", r.duration / 60000, r.duration / 1000 % 60));
                data.add(map);
            }
            c.close();
        }
        // The adapter holds data itself, so this notify shows the list that was cleared and
        // refilled in place.
        myadapter.notifyDataSetChanged();
    }

    /**
     * Returns the tab shown before to its normal size and enlarges v.
     */
    void scaleDown(ImageView v) {
        // Keeps only one tab enlarged at a time.
        if (lastScaleUpView != null) {
            lastScaleUpView.setScaleX(1f);
            lastScaleUpView.setScaleY(1f);
        }
        v.setScaleX(1.3f);
        v.setScaleY(1.3f);
        lastScaleUpView = v;
    }

    void onRingtoneClick(final Ringtone r) {
        Intent intent = getIntent();
        // The checks run in this order, so contactid wins over every other extra. The set extras
        // must be the string 1, while itemaction is read as an int.
        if (intent.getStringExtra("contactid") != null) {
            Intent result = new Intent();
            // These are the keys the contact ringtone manager reads from the result.
            result.putExtra("ringtone_uri", r.contengURI);
            result.putExtra("ringtone_title", r.title);
            setResult(RESULT_OK, result);
            finish();
        } else if ("1".equals(intent.getStringExtra("setring"))) {
            // true makes done finish the activity after the toast.
            FenrivexSelectActivityPermissionsDispatcher.setRingWithCheck(this, r, true);
        } else if ("1".equals(intent.getStringExtra("setnoti"))) {
            FenrivexSelectActivityPermissionsDispatcher.setNotiWithCheck(this, r, true);
        } else if ("1".equals(intent.getStringExtra("setalarm"))) {
            FenrivexSelectActivityPermissionsDispatcher.setAlarmWithCheck(this, r, true);
        } else if (intent.getIntExtra("itemaction", 0) == 1) {
            Intent i = new Intent(this, FenrivexEditActivity.class);
            i.putExtra("path", r.data);
            startActivity(i);
        } else {
            // Items 0 to 2 set a default without closing the list. Any other item assigns the row
            // to a contact.
            new AlertDialog.Builder(this).setTitle(r.title).setItems(R.array.setasorassign, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        FenrivexSelectActivityPermissionsDispatcher.setRingWithCheck(FenrivexSelectActivity.this, r, false);
                    } else if (which == 1) {
                        FenrivexSelectActivityPermissionsDispatcher.setNotiWithCheck(FenrivexSelectActivity.this, r, false);
                    } else if (which == 2) {
                        FenrivexSelectActivityPermissionsDispatcher.setAlarmWithCheck(FenrivexSelectActivity.this, r, false);
                    } else {
                        FenrivexSelectActivityPermissionsDispatcher.assignToContactWithCheck(FenrivexSelectActivity.this, r);
                    }
                }
            }).show();
        }
    }

    @NeedsPermission("android.permission.WRITE_SETTINGS")
    void setRing(Ringtone r, boolean finish) {
        Util.setAsDefaultRing(this, r);
        done(R.string.set_ring_done, finish);
    }

    @NeedsPermission("android.permission.WRITE_SETTINGS")
    void setNoti(Ringtone r, boolean finish) {
        Util.setAsDefaultNoti(this, r);
        done(R.string.set_noti_done, finish);
    }

    /**
     * The result tells the ringtone manager, which started the alarm picker for a result, to show
     * the alarm tip.
     */
    @NeedsPermission("android.permission.WRITE_SETTINGS")
    void setAlarm(Ringtone r, boolean finish) {
        Util.setAsDefaultAlarm(this, r);
        // Set before done, so the result is in place when finish runs.
        setResult(RESULT_OK);
        done(R.string.set_alarm_done, finish);
    }

    private void done(int message, boolean finish) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        if (finish) {
            finish();
        }
    }

    /**
     * Runs once READ_CONTACTS is held. The contact screen gets the row's URI as uri.
     */
    @NeedsPermission(Manifest.permission.READ_CONTACTS)
    void assignToContact(Ringtone r) {
        Intent i = new Intent(this, AssignRingtonContactActivity.class);
        i.putExtra("uri", r.contengURI);
        startActivity(i);
    }

    @OnPermissionDenied(Manifest.permission.READ_CONTACTS)
    void showTip() {
        Util.showDialog(this, R.string.missingcontactspermission);
    }

    @OnNeverAskAgain(Manifest.permission.READ_CONTACTS)
    void showMissingContactPermissionDialog() {
        Util.showPermission_Never_Ask_Dialog(this, R.string.missingcontactspermission);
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
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // READ_CONTACTS is asked for with the runtime dialog, so its answer reaches the dispatcher
        // through this callback.
        FenrivexSelectActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // WRITE_SETTINGS is granted on a system screen, whose result reaches the dispatcher here.
        FenrivexSelectActivityPermissionsDispatcher.onActivityResult(this, requestCode);
    }
}
