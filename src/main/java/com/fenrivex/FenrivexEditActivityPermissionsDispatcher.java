/*
 * Gates the edit screen's alarm, notification and ringtone setters behind the system
 * write-settings permission. Each WithCheck method runs its setter at once when the permission
 * check or Settings.System.canWrite passes. Otherwise it stores the arguments in a static pending
 * request and opens the manage-write-settings page for this package with a per-action request
 * code. The activity must hand its activity results to onActivityResult. That method checks the
 * permission again, then either replays the stored setter through grant() or shows a denial
 * message, and finally clears that action's pending slot.
 */
package com.fenrivex;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class FenrivexEditActivityPermissionsDispatcher {

    /**
     * Request codes 3, 4 and 5 differ so onActivityResult can tell which pending action a
     * returning settings screen belongs to. They must not collide with any other code the activity
     * passes to startActivityForResult.
     */
    private static final int REQUEST_SETALARM = 3;

    /**
     * All three actions check the same single WRITE_SETTINGS entry; only the arrays are kept apart
     * per action.
     */
    @NonNull
    private static final String[] PERMISSION_SETALARM = new String[] {"android.permission.WRITE_SETTINGS"};

    /**
     * Holds at most one waiting alarm request. A second setAlarmWithCheck before the result comes
     * back replaces the first, so only the latest Uri and int are applied. Being static, it
     * outlives any one activity instance.
     */
    private static GrantableRequest PENDING_SETALARM;

    private static final int REQUEST_SETNOTI = 4;

    @NonNull
    private static final String[] PERMISSION_SETNOTI = new String[] {"android.permission.WRITE_SETTINGS"};

    private static GrantableRequest PENDING_SETNOTI;

    private static final int REQUEST_SETRING = 5;

    @NonNull
    private static final String[] PERMISSION_SETRING = new String[] {"android.permission.WRITE_SETTINGS"};

    private static GrantableRequest PENDING_SETRING;

    private FenrivexEditActivityPermissionsDispatcher() {
    }

    /**
     * The two checks are ORed, so either one alone lets setAlarm run immediately without leaving
     * the screen.
     */
    static void setAlarmWithCheck(@NonNull FenrivexEditActivity target, Uri newUri, int set_alarm_done) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SETALARM)
                || Settings.System.canWrite(target)) {
            target.setAlarm(newUri, set_alarm_done);
            return;
        }
        // Must be stored before the settings screen is launched, because onActivityResult reads it
        // when the user returns.
        PENDING_SETALARM = new SetAlarmPermissionRequest(target, newUri, set_alarm_done);
        // The data URI is "package:" followed by the app's own package name. This points the
        // settings page at this app rather than at the full list of apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + target.getPackageName()));
        target.startActivityForResult(intent, REQUEST_SETALARM);
    }

    static void setNotiWithCheck(@NonNull FenrivexEditActivity target, Uri newUri, int set_noti_done) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SETNOTI)
                || Settings.System.canWrite(target)) {
            target.setNoti(newUri, set_noti_done);
            return;
        }
        PENDING_SETNOTI = new SetNotiPermissionRequest(target, newUri, set_noti_done);
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + target.getPackageName()));
        target.startActivityForResult(intent, REQUEST_SETNOTI);
    }

    static void setRingWithCheck(@NonNull FenrivexEditActivity target, Uri newUri, int set_ring_done) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SETRING)
                || Settings.System.canWrite(target)) {
            target.setRing(newUri, set_ring_done);
            return;
        }
        PENDING_SETRING = new SetRingPermissionRequest(target, newUri, set_ring_done);
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + target.getPackageName()));
        target.startActivityForResult(intent, REQUEST_SETRING);
    }

    /**
     * Only the request code is passed in, so the outcome comes from checking the permission again,
     * not from the settings screen's result code. Codes not issued here fall to default and are
     * ignored.
     */
    static void onActivityResult(@NonNull FenrivexEditActivity target, int requestCode) {
        switch (requestCode) {
            case REQUEST_SETALARM:
                // Still not allowed: a false rationale check shows the missing-permission dialog,
                // otherwise showTip2 is shown, and the stored request is dropped without running.
                if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_SETALARM) && !Settings.System.canWrite(target)) {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETALARM)) {
                        target.showMissingPermissionDialog();
                    } else {
                        target.showTip2();
                    }
                } else if (PENDING_SETALARM != null) {
                    // Allowed: grant() replays setAlarm with the saved arguments. The null check
                    // covers a result that arrives when no request is stored.
                    PENDING_SETALARM.grant();
                }
                // Cleared on both branches so a later result with the same code cannot replay an
                // old request.
                PENDING_SETALARM = null;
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
            case REQUEST_SETRING:
                if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_SETRING) && !Settings.System.canWrite(target)) {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETRING)) {
                        target.showMissingPermissionDialog();
                    } else {
                        target.showTip2();
                    }
                } else if (PENDING_SETRING != null) {
                    PENDING_SETRING.grant();
                }
                PENDING_SETRING = null;
                break;
            default:
                break;
        }
    }

    /**
     * Captures the arguments of one deferred setAlarm call. proceed() reopens the settings page
     * with the same code, cancel() shows showTip2, and grant() runs the setter. Each does nothing
     * once the activity is gone.
     */
    private static final class SetAlarmPermissionRequest implements GrantableRequest {

        @NonNull
        private final WeakReference<FenrivexEditActivity> weakTarget;

        private final Uri newUri;

        private final int set_alarm_done;

        private SetAlarmPermissionRequest(@NonNull FenrivexEditActivity target, Uri newUri, int set_alarm_done) {
            this.weakTarget = new WeakReference<FenrivexEditActivity>(target);
            this.newUri = newUri;
            this.set_alarm_done = set_alarm_done;
        }

        @Override
        public void proceed() {
            FenrivexEditActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + target.getPackageName()));
            target.startActivityForResult(intent, REQUEST_SETALARM);
        }

        @Override
        public void cancel() {
            FenrivexEditActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.showTip2();
        }

        @Override
        public void grant() {
            FenrivexEditActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.setAlarm(newUri, set_alarm_done);
        }
    }

    /**
     * Same shape as the alarm request, but grant() calls setNoti and proceed() reuses
     * REQUEST_SETNOTI.
     */
    private static final class SetNotiPermissionRequest implements GrantableRequest {

        @NonNull
        private final WeakReference<FenrivexEditActivity> weakTarget;

        private final Uri newUri;

        private final int set_noti_done;

        private SetNotiPermissionRequest(@NonNull FenrivexEditActivity target, Uri newUri, int set_noti_done) {
            this.weakTarget = new WeakReference<FenrivexEditActivity>(target);
            this.newUri = newUri;
            this.set_noti_done = set_noti_done;
        }

        @Override
        public void proceed() {
            FenrivexEditActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + target.getPackageName()));
            target.startActivityForResult(intent, REQUEST_SETNOTI);
        }

        @Override
        public void cancel() {
            FenrivexEditActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.showTip2();
        }

        @Override
        public void grant() {
            FenrivexEditActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.setNoti(newUri, set_noti_done);
        }
    }

    /**
     * Same shape again, with grant() calling setRing and proceed() reusing REQUEST_SETRING.
     */
    private static final class SetRingPermissionRequest implements GrantableRequest {

        @NonNull
        private final WeakReference<FenrivexEditActivity> weakTarget;

        private final Uri newUri;

        private final int set_ring_done;

        private SetRingPermissionRequest(@NonNull FenrivexEditActivity target, Uri newUri, int set_ring_done) {
            this.weakTarget = new WeakReference<FenrivexEditActivity>(target);
            this.newUri = newUri;
            this.set_ring_done = set_ring_done;
        }

        @Override
        public void proceed() {
            FenrivexEditActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + target.getPackageName()));
            target.startActivityForResult(intent, REQUEST_SETRING);
        }

        @Override
        public void cancel() {
            FenrivexEditActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.showTip2();
        }

        @Override
        public void grant() {
            FenrivexEditActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.setRing(newUri, set_ring_done);
        }
    }
}
