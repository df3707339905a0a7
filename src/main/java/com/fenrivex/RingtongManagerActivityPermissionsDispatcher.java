/*
 * Checks READ_CONTACTS before the activity opens contact ringtones. If the permission is held, it
 * calls gotoContactRingtone directly; otherwise it requests it with code 10. The result is routed
 * to gotoContactRingtone on a grant, or to showTip or showMissingPermissionDialog on a denial.
 */
package com.fenrivex;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class RingtongManagerActivityPermissionsDispatcher {

  private static final int REQUEST_GOTOCONTACTRINGTONE = 10;

  private static final String[] PERMISSION_GOTOCONTACTRINGTONE = new String[] {"android.permission.READ_CONTACTS"};

  private RingtongManagerActivityPermissionsDispatcher() {
  }

  static void gotoContactRingtoneWithCheck(RingtongManagerActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GOTOCONTACTRINGTONE)) {
      target.gotoContactRingtone();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_GOTOCONTACTRINGTONE, REQUEST_GOTOCONTACTRINGTONE);
    }
  }

  static void onRequestPermissionsResult(RingtongManagerActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_GOTOCONTACTRINGTONE:
        // For targets below SDK 23 the grant array is not consulted; a missing permission goes
        // straight to the tip.
        if ((PermissionUtils.getTargetSdkVersion(target) < 23) &&  !PermissionUtils.hasSelfPermissions(target, PERMISSION_GOTOCONTACTRINGTONE)) {
          target.showTip();
          break;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.gotoContactRingtone();
        } else {
          // A denial without a rationale flag is treated as "never ask again".
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GOTOCONTACTRINGTONE)) {
            target.showMissingPermissionDialog();
          }
          else{
            target.showTip();
          }
        }
        break;
      default:
        break;
    }
  }
}
