/*
 * Gates the selection screen's ringtone, notification and alarm setters behind the write-settings
 * permission, and its assign-to-contact action behind READ_CONTACTS. The three setter paths work
 * like this: run at once when allowed; otherwise store the Ringtone and finish flag in a static
 * pending request, open the app's manage-write-settings page, and complete in onActivityResult.
 * The contact path uses the runtime permission prompt through ActivityCompat.requestPermissions
 * instead, so its answer arrives in onRequestPermissionsResult. The activity must forward both
 * callbacks here, with the matching request code.
 */
package com.fenrivex;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class FenrivexSelectActivityPermissionsDispatcher {

    /**
     * Codes 6 to 9 are distinct so each callback can route by code alone. Codes 6 to 8 return
     * through onActivityResult, and code 9 through onRequestPermissionsResult.
     */
    private static final int REQUEST_SETRING = 6;

    @NonNull
    private static final String[] PERMISSION_SETRING = new String[] {"android.permission.WRITE_SETTINGS"};

    /**
     * One static slot per action. A newer call made before the result arrives overwrites the older
     * one, so only the latest Ringtone and finish flag are applied.
     */
    private static GrantableRequest PENDING_SETRING;

    private static final int REQUEST_SETNOTI = 7;

    @NonNull
    private static final String[] PERMISSION_SETNOTI = new String[] {"android.permission.WRITE_SETTINGS"};

    private static GrantableRequest PENDING_SETNOTI;

    private static final int REQUEST_SETALARM = 8;

    @NonNull
    private static final String[] PERMISSION_SETALARM = new String[] {"android.permission.WRITE_SETTINGS"};

    private static GrantableRequest PENDING_SETALARM;

    private static final int REQUEST_ASSIGNTOCONTACT = 9;

    /**
     * Unlike the other three, this is an ordinary runtime permission granted through the system
     * prompt, so its check has no canWrite fallback.
     */
    @NonNull
    private static final String[] PERMISSION_ASSIGNTOCONTACT = new String[] {"android.permission.READ_CONTACTS"};

    private static GrantableRequest PENDING_ASSIGNTOCONTACT;

    private FenrivexSelectActivityPermissionsDispatcher() {
    }

    /**
     * Either check passing is enough to call setRing directly with the given Ringtone and finish
     * flag.
     */
    static void setRingWithCheck(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone r, boolean finish) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SETRING)
                || Settings.System.canWrite(target)) {
            target.setRing(r, finish);
            return;
        }
        // Stored before the settings page opens, since onActivityResult looks it up on return.
        PENDING_SETRING = new SetRingPermissionRequest(target, r, finish);
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + target.getPackageName()));
        target.startActivityForResult(intent, REQUEST_SETRING);
    }

    static void setNotiWithCheck(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone r, boolean finish) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SETNOTI)
                || Settings.System.canWrite(target)) {
            target.setNoti(r, finish);
            return;
        }
        PENDING_SETNOTI = new SetNotiPermissionRequest(target, r, finish);
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + target.getPackageName()));
        target.startActivityForResult(intent, REQUEST_SETNOTI);
    }

    static void setAlarmWithCheck(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone r, boolean finish) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SETALARM)
                || Settings.System.canWrite(target)) {
            target.setAlarm(r, finish);
            return;
        }
        PENDING_SETALARM = new SetAlarmPermissionRequest(target, r, finish);
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + target.getPackageName()));
        target.startActivityForResult(intent, REQUEST_SETALARM);
    }

    /**
     * Runs assignToContact at once when READ_CONTACTS is held. Otherwise it stores lastRingtone
     * and shows the system prompt, whose answer comes back with code 9.
     */
    static void assignToContactWithCheck(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone lastRingtone) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ASSIGNTOCONTACT)) {
            target.assignToContact(lastRingtone);
            return;
        }
        PENDING_ASSIGNTOCONTACT = new AssignToContactPermissionRequest(target, lastRingtone);
        ActivityCompat.requestPermissions(target, PERMISSION_ASSIGNTOCONTACT, REQUEST_ASSIGNTOCONTACT);
    }

    /**
     * Only code 9 is handled here; the write-settings codes come back through onActivityResult
     * instead.
     */
    static void onRequestPermissionsResult(@NonNull FenrivexSelectActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ASSIGNTOCONTACT:
                // For apps targeting below SDK 23, the permission is checked directly rather than
                // trusting grantResults. If it is missing, showTip is shown and the method returns
                // before the pending slot is read or cleared.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_ASSIGNTOCONTACT)) {
                    target.showTip();
                    return;
                }
                // When the grant results report the permission granted, grant() replays
                // assignToContact with the saved Ringtone, provided a request is still stored.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_ASSIGNTOCONTACT != null) {
                        PENDING_ASSIGNTOCONTACT.grant();
                    }
                    PENDING_ASSIGNTOCONTACT = null;
                    return;
                }
                // On denial the stored request is dropped first, so neither message path can later
                // replay it.
                PENDING_ASSIGNTOCONTACT = null;
                // After a denial, the rationale check returns false when, for example, the user
                // has asked not to be prompted again. That case gets the
                // missing-contact-permission dialog; otherwise showTip is shown.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ASSIGNTOCONTACT)) {
                    target.showMissingContactPermissionDialog();
                    return;
                } else {
                    target.showTip();
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Decides from a fresh permission check, because only the request code is passed in; codes not
     * issued here are ignored.
     */
    static void onActivityResult(@NonNull FenrivexSelectActivity target, int requestCode) {
        switch (requestCode) {
            case REQUEST_SETRING:
                // Still denied: the dialog or showTip2 is shown and the stored setter is
                // discarded. Allowed: grant() runs setRing with the saved Ringtone and finish
                // flag.
                if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_SETRING) && !Settings.System.canWrite(target)) {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETRING)) {
                        target.showMissingPermissionDialog();
                    } else {
                        target.showTip2();
                    }
                } else if (PENDING_SETRING != null) {
                    PENDING_SETRING.grant();
                }
                // Cleared in either case so a later result with this code cannot replay the
                // request.
                PENDING_SETRING = null;
                break;
            case REQUEST_SETNOTI:
                if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_SETNOTI) && !Settings.System.canWrite(target)) {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETNOTI)) {
                        target.showMissingPermissionDialog();
                    } else {
                        target.showTip2();
                    }
                } else if (PENDING_SETNOTI != null) {
                    PENDING_SETNOTI.grant();
                }
                PENDING_SETNOTI = null;
                break;
            case REQUEST_SETALARM:
                if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_SETALARM) && !Settings.System.canWrite(target)) {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETALARM)) {
                        target.showMissingPermissionDialog();
                    } else {
                        target.showTip2();
                    }
                } else if (PENDING_SETALARM != null) {
                    PENDING_SETALARM.grant();
                }
                PENDING_SETALARM = null;
                break;
            default:
                break;
        }
    }

    /**
     * Holds one deferred setRing call. proceed() reopens the settings page with REQUEST_SETRING,
     * cancel() shows showTip2, and grant() calls setRing. All three do nothing once the activity
     * has been collected.
     */
    private static final class SetRingPermissionRequest implements GrantableRequest {

        /**
         * A weak reference lets the activity be collected even while this request sits in a static
         * field; grant() then does nothing.
         */
        @NonNull
        private final WeakReference<FenrivexSelectActivity> weakTarget;

        private final FenrivexSelectActivity.Ringtone r;

        private final boolean finish;

        private SetRingPermissionRequest(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone r, boolean finish) {
            this.weakTarget = new WeakReference<FenrivexSelectActivity>(target);
            this.r = r;
            this.finish = finish;
        }

        @Override
        public void proceed() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + target.getPackageName()));
            target.startActivityForResult(intent, REQUEST_SETRING);
        }

        @Override
        public void cancel() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.showTip2();
        }

        @Override
        public void grant() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.setRing(r, finish);
        }
    }

    /**
     * Same pattern as the ring request, routing to setNoti and REQUEST_SETNOTI.
     */
    private static final class SetNotiPermissionRequest implements GrantableRequest {

        @NonNull
        private final WeakReference<FenrivexSelectActivity> weakTarget;

        private final FenrivexSelectActivity.Ringtone r;

        private final boolean finish;

        private SetNotiPermissionRequest(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone r, boolean finish) {
            this.weakTarget = new WeakReference<FenrivexSelectActivity>(target);
            this.r = r;
            this.finish = finish;
        }

        @Override
        public void proceed() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + target.getPackageName()));
            target.startActivityForResult(intent, REQUEST_SETNOTI);
        }

        @Override
        public void cancel() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.showTip2();
        }

        @Override
        public void grant() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.setNoti(r, finish);
        }
    }

    /**
     * Same pattern, routing to setAlarm and REQUEST_SETALARM.
     */
    private static final class SetAlarmPermissionRequest implements GrantableRequest {

        @NonNull
        private final WeakReference<FenrivexSelectActivity> weakTarget;

        private final FenrivexSelectActivity.Ringtone r;

        private final boolean finish;

        private SetAlarmPermissionRequest(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone r, boolean finish) {
            this.weakTarget = new WeakReference<FenrivexSelectActivity>(target);
            this.r = r;
            this.finish = finish;
        }

        @Override
        public void proceed() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + target.getPackageName()));
            target.startActivityForResult(intent, REQUEST_SETALARM);
        }

        @Override
        public void cancel() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.showTip2();
        }

        @Override
        public void grant() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.setAlarm(r, finish);
        }
    }

    /**
     * Deferred contact assignment. proceed() asks again through the runtime prompt rather than a
     * settings page, and cancel() shows showTip rather than showTip2.
     */
    private static final class AssignToContactPermissionRequest implements GrantableRequest {

        @NonNull
        private final WeakReference<FenrivexSelectActivity> weakTarget;

        /**
         * The Ringtone passed to assignToContact once the permission is granted.
         */
        private final FenrivexSelectActivity.Ringtone lastRingtone;

        private AssignToContactPermissionRequest(@NonNull FenrivexSelectActivity target, FenrivexSelectActivity.Ringtone lastRingtone) {
            this.weakTarget = new WeakReference<FenrivexSelectActivity>(target);
            this.lastRingtone = lastRingtone;
        }

        @Override
        public void proceed() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_ASSIGNTOCONTACT, REQUEST_ASSIGNTOCONTACT);
        }

        @Override
        public void cancel() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.showTip();
        }

        @Override
        public void grant() {
            FenrivexSelectActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.assignToContact(lastRingtone);
        }
    }
}
