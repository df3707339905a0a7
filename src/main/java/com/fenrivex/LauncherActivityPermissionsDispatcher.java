/*
 * Permission gate for LauncherActivity's three file actions, which all need READ_EXTERNAL_STORAGE.
 * Each WithCheck method runs its action at once if the permission is held, or otherwise requests
 * it under that action's own request code. The activity forwards the system's answer to
 * onRequestPermissionsResult, which uses the code to choose which action to run or which denial
 * handler to call.
 */
package com.fenrivex;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class LauncherActivityPermissionsDispatcher
{
	/**
	 * The request codes 0, 1 and 2 differ only so that the result can be sent back to the action
	 * that asked. The three permission arrays are identical.
	 */
	private static final int REQUEST_SELECTFILE = 0;

	private static final String[] PERMISSION_SELECTFILE = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};

	private LauncherActivityPermissionsDispatcher()
	{
	}

	static void selectFileWithCheck(LauncherActivity target)
	{

		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SELECTFILE))
		{
			target.selectFile();

		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_SELECTFILE, REQUEST_SELECTFILE);

		}
	}

	private static final int REQUEST_GOTOMYWORK = 1;

	private static final String[] PERMISSION_GOTOMYWORK = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};

	static void gotoMyWorkWithCheck(LauncherActivity target)
	{

		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GOTOMYWORK))
		{
			target.gotoMyWork();

		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_GOTOMYWORK, REQUEST_GOTOMYWORK);

		}
	}

	private static final int REQUEST_GOTORINGTONEMANAGER = 2;

	private static final String[] PERMISSION_GOTORINGTONEMANAGER = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};

	static void gotoRingtoneManagerWithCheck(LauncherActivity target)
	{

		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GOTORINGTONEMANAGER))
		{
			target.gotoRingtoneManager();

		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_GOTORINGTONEMANAGER, REQUEST_GOTORINGTONEMANAGER);

		}
	}

	static void onRequestPermissionsResult(LauncherActivity target, int requestCode, int[] grantResults)
	{
		switch (requestCode) {
			case REQUEST_SELECTFILE:
				// Below target SDK 23, this checks the permission actually held rather than
				// grantResults. If it is missing, the tip is shown and the method returns.
				if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SELECTFILE))
				{
					target.showTip();
					return;
				}
				// Every entry must be granted. An empty array, as from an interrupted request,
				// counts as denied.
				if (PermissionUtils.verifyPermissions(grantResults))
				{
					target.selectFile();

				}
				else
				{


					// After a denial, a false rationale result means the user chose not to be
					// asked again, so the permanent-denial dialog is shown; otherwise the ordinary
					// tip is shown.
					if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SELECTFILE))
					{
						target.showMissingPermissionDialog();

					} else
					{
						target.showTip();

					}
				}
				break;
			case REQUEST_GOTOMYWORK:
				if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_GOTOMYWORK))
				{
					target.showTip();
					return;
				}
				if (PermissionUtils.verifyPermissions(grantResults))
				{
					target.gotoMyWork();

				}
				else
				{


					if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GOTOMYWORK))
					{
						target.showMissingPermissionDialog();

					} else
					{
						target.showTip();

					}
				}
				break;
			case REQUEST_GOTORINGTONEMANAGER:
				if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_GOTORINGTONEMANAGER))
				{
					target.showTip();
					return;
				}
				if (PermissionUtils.verifyPermissions(grantResults))
				{
					target.gotoRingtoneManager();

				}
				else
				{


					if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GOTORINGTONEMANAGER))
					{
						target.showMissingPermissionDialog();

					} else
					{
						target.showTip();

					}
				}
				break;
			// Codes from any other request are ignored.
			default:
				break;

		}
	}

}
