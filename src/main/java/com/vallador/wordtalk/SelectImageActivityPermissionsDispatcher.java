/*
 * Guards two actions of SelectImageActivity behind the write-storage permission: starting up and
 * saving a bitmap. Each *WithCheck method runs its action at once when the permission is already
 * held. Otherwise it either gives the activity a request object for its rationale screen or asks
 * the system directly. The activity must pass its onRequestPermissionsResult call on to this
 * class, where the request code picks which action to resume or which denial message to show. A
 * save that is waiting for an answer is kept in the static PENDING_SAVEIMAGE, so only one save can
 * wait at a time.
 */
package com.vallador.wordtalk;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SelectImageActivityPermissionsDispatcher {

    /**
     * Codes 0 and 1 let onRequestPermissionsResult tell the two flows apart, even though both ask
     * for the same permission.
     */
    private static final int REQUEST_STARTPERMISSION = 0;

    private static final String[] PERMISSION_STARTPERMISSION = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_SAVEIMAGE = 1;

    private static final String[] PERMISSION_SAVEIMAGE = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Holds the bitmap save that is waiting for a permission answer. A new saveImageWithCheck call
     * replaces it, and every REQUEST_SAVEIMAGE result clears it.
     */
    private static GrantableRequest PENDING_SAVEIMAGE;

    private SelectImageActivityPermissionsDispatcher() {
    }

    /**
     * When the system says a rationale is due, the activity shows it and later calls proceed or
     * cancel on the request object. Otherwise the system dialog opens and the answer arrives
     * through onRequestPermissionsResult.
     */
    static void startPermissionWithCheck(SelectImageActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTPERMISSION)) {
            target.startPermission();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTPERMISSION)) {
                target.showRationaleForStorage(new StartPermissionPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_STARTPERMISSION, REQUEST_STARTPERMISSION);
            }
        }
    }

    static void saveImageWithCheck(SelectImageActivity target, Bitmap image) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVEIMAGE)) {
            target.saveImage(image);
        } else {
            // Stored before either branch, so both the rationale path and the system-dialog result
            // reach the same bitmap.
            PENDING_SAVEIMAGE = new SaveImagePermissionRequest(target, image);
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVEIMAGE)) {
                target.showRationaleForStorage(PENDING_SAVEIMAGE);
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_SAVEIMAGE, REQUEST_SAVEIMAGE);
            }
        }
    }

    /**
     * Must be called from the activity's own permission-result callback, with the request code it
     * received.
     */
    static void onRequestPermissionsResult(SelectImageActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STARTPERMISSION:
                // For apps targeting below Android M, grantResults cannot be relied on. The real
                // permission state is checked instead, and a denial message is shown without
                // looking at the results.
                if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTPERMISSION)) {
                    target.showDeniedForStorage();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startPermission();
                } else {
                    // After a denial, if no rationale is due any more, the user chose never to be
                    // asked again, so a different message is shown.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTPERMISSION)) {
                        target.showNeverAskForStorage();
                    } else {
                        target.showDeniedForStorage();
                    }
                }
                break;
            case REQUEST_SAVEIMAGE:
                if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVEIMAGE)) {
                    target.showDeniedForStorage();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // Covers a result that arrives while no save is pending.
                    if (PENDING_SAVEIMAGE != null) {
                        PENDING_SAVEIMAGE.grant();
                    }
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVEIMAGE)) {
                        target.showNeverAskForStorage();
                    } else {
                        target.showDeniedForStorage();
                    }
                }
                // Cleared on every save result, granted or not, so the bitmap is released and a
                // later result cannot save it a second time.
                PENDING_SAVEIMAGE = null;
                break;
            default:
                break;
        }
    }

    /**
     * Rationale callback for the start flow. It holds the activity weakly so a waiting dialog does
     * not keep the activity alive, and it does nothing once the activity is gone.
     */
    private static final class StartPermissionPermissionRequest implements PermissionRequest {

        private final WeakReference<SelectImageActivity> weakTarget;

        private StartPermissionPermissionRequest(SelectImageActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            SelectImageActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_STARTPERMISSION, REQUEST_STARTPERMISSION);
        }

        @Override
        public void cancel() {
            SelectImageActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForStorage();
        }
    }

    /**
     * Rationale callback for the save flow that also carries the bitmap.
     * onRequestPermissionsResult calls grant, which saves the bitmap once the permission is given.
     */
    private static final class SaveImagePermissionRequest implements GrantableRequest {

        private final WeakReference<SelectImageActivity> weakTarget;

        /**
         * A strong reference, so the bitmap lives as long as this request, which PENDING_SAVEIMAGE
         * may hold.
         */
        private final Bitmap image;

        private SaveImagePermissionRequest(SelectImageActivity target, Bitmap image) {
            this.weakTarget = new WeakReference<>(target);
            this.image = image;
        }

        @Override
        public void proceed() {
            SelectImageActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_SAVEIMAGE, REQUEST_SAVEIMAGE);
        }

        @Override
        public void cancel() {
            SelectImageActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForStorage();
        }

        @Override
        public void grant() {
            SelectImageActivity target = weakTarget.get();
            if (target == null) return;
            target.saveImage(image);
        }
    }
}
