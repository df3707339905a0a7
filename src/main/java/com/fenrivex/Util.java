/*
 * Static helpers that make a sound the device's default ringtone, notification or alarm, and that
 * show dialogs, a tip toast and the app's system settings page. Each setAsDefault variant takes
 * either a Uri or a FenrivexSelectActivity.Ringtone whose contengURI string is parsed. It then
 * writes the system default through RingtoneManager and calls update to set the matching
 * MediaStore IS_ flag on that sound. The alarm tip dialog is gated by an "alarmtip" flag in the
 * "setting" preferences file, so checkAlarmTipShowed shows it at most once.
 */
package com.fenrivex;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import ellevia.fenrivex.R;

public class Util {
	public static void setAsDefaultRing(Context context,
            FenrivexSelectActivity.Ringtone ringtone) {
		// A null ringtone or a null contengURI returns before any default is written.
		if (ringtone == null || ringtone.contengURI == null)
			return;

		try {
			RingtoneManager.setActualDefaultRingtoneUri(
					context,
					RingtoneManager.TYPE_RINGTONE,
					Uri.parse(ringtone.contengURI));

			// The column flag is written only after the system default is set, so if setting the
			// default throws, the flag is skipped.
			update(context, MediaStore.Audio.Media.IS_RINGTONE, Uri.parse(ringtone.contengURI));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setAsDefaultRing(Context context, Uri uri) {
		if (uri == null) {
			return;
		}

		try {
			RingtoneManager.setActualDefaultRingtoneUri(
					context,
					RingtoneManager.TYPE_RINGTONE,
					uri);
			update(context, MediaStore.Audio.Media.IS_RINGTONE, uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the given boolean column to true on the rows the resolver matches at uri, with no
	 * selection. Any exception is swallowed here, so the callers' own catch blocks never see a
	 * failed update.
	 */
	public static void update(Context context, String item, Uri uri) {
		try {
			ContentValues values = new ContentValues();
			values.put(item, true);

			context.getContentResolver().update(uri, values, null, null);
		} catch (Exception e) {

		}
	}

	public static void setAsDefaultNoti(Context context, Uri uri) {
		if (uri == null) {
			return;
		}

		try {
			RingtoneManager.setActualDefaultRingtoneUri(
					context,
					RingtoneManager.TYPE_NOTIFICATION,
					uri);

			update(context, MediaStore.Audio.Media.IS_NOTIFICATION, uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Shows the alarm tip only the first time this is called
	public static void checkAlarmTipShowed(Context context) {
		SharedPreferences sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		boolean showed = sp.getBoolean("alarmtip", false);
		if (!showed) {
			// The flag is committed before the dialog is built, so the tip counts as shown even if
			// showing it fails.
			sp.edit().putBoolean("alarmtip", true).commit();
			showAlarmTipDialog(context);
		}
	}

	private static void showAlarmTipDialog(Context context) {
		showDialog(context, R.string.alarmtip);
	}

	/**
	 * Shows the same alarmtip text as a long toast and leaves the once-only flag untouched.
	 */
	public static void showalarmTip(Context context){
		Toast.makeText(context,R.string.alarmtip,Toast.LENGTH_LONG).show();
	}

	public static void setAsDefaultAlarm(Context context,
                                         Uri uri) {
		if (uri == null)
			return;

		try {
			RingtoneManager.setActualDefaultRingtoneUri(
					context,
					RingtoneManager.TYPE_ALARM,
					uri);

			update(context, MediaStore.Audio.Media.IS_ALARM, uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setAsDefaultNoti(Context context,
                                        FenrivexSelectActivity.Ringtone ringtone) {
		if (ringtone == null || ringtone.contengURI == null)
			return;

		try {
			RingtoneManager.setActualDefaultRingtoneUri(
					context,
					RingtoneManager.TYPE_NOTIFICATION,
					Uri.parse(ringtone.contengURI));

			update(context, MediaStore.Audio.Media.IS_NOTIFICATION, Uri.parse(ringtone.contengURI));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setAsDefaultAlarm(Context context,
                                         FenrivexSelectActivity.Ringtone ringtone) {
		if (ringtone == null || ringtone.contengURI == null)
			return;

		try {
			RingtoneManager.setActualDefaultRingtoneUri(
					context,
					RingtoneManager.TYPE_ALARM,
					Uri.parse(ringtone.contengURI));

			update(context, MediaStore.Audio.Media.IS_ALARM, Uri.parse(ringtone.contengURI));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void showDialog(Context context, int resId){
		// resId must name unstyled text, because getText returns a Spanned for styled strings and
		// this cast would then throw.
		String msg = (String) context.getText(resId);
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(msg).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						try{
							dialog.dismiss();
						}catch (Exception ignored){

						}
					}

				}).create();
		dialog.show();
	}

	public static void showPermission_Never_Ask_Dialog(final Context context, int resId){

		// The message for resId is followed by a blank line and then the wantopensetting prompt.
		String msg = (String) context.getText(resId) + "\n\n" + context.getText(R.string.wantopensetting);
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(msg).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						try{
							dialog.dismiss();
							// The dialog is dismissed first and the settings page opened after;
							// any failure to start it is ignored.
							startAppSetting(context);
						}catch (Exception ignored){

						}
					}

				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}
	/**
	 * Opens the system app-details screen for this app. The data URI has the form package:<package
	 * name>, which the settings action uses to choose the app.
	 */
	static void startAppSetting(Context context) {
		Intent intent =new  Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		intent.setData(uri);
		context.startActivity(intent);
	}
}
