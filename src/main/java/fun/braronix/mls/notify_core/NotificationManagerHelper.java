/*
 * Checks and requests the POST_NOTIFICATIONS permission, which needs a runtime grant only from
 * Android 13 (TIRAMISU). On older releases the check is always true and the request does nothing.
 * The answer comes back to the Activity's onRequestPermissionsResult under request code 1002.
 */
package fun.braronix.mls.notify_core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 通知权限助手：Android 13 及以上需要运行时申请 POST_NOTIFICATIONS
 */
public class NotificationManagerHelper {
    // 与 CameraPermissionBridge.REQUEST_CAMERA_PERMISSION (1001) 区分
    public static final int REQUEST_NOTIFICATION_PERMISSION = 1002;

    /**
     * Lazily created; it keeps the application context, so any context may be passed.
     */
    private static NotificationManagerHelper instance;

    private final Context context;

    private NotificationManagerHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NotificationManagerHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationManagerHelper(context);
        }
        return instance;
    }

    public boolean hasNotificationPermission() {
        // Below TIRAMISU the short-circuit returns true without querying the permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request code lets the Activity tell this result from the camera request.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
        }
    }
}
