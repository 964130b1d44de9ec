package fun.braronix.mls.webview_core;

import android.util.Log;
import android.webkit.PermissionRequest;

/**
 * 摄像头权限桥接类
 * 用于在Fragment中接收权限请求结果并回传给WebView
 */
public class CameraPermissionBridge {
    private static final String TAG = "CameraPermissionBridge";
    
    // 权限请求码
    public static final int REQUEST_CAMERA_PERMISSION = 1001;
    
    // 缓存待处理的权限请求，用于在Fragment中响应权限结果
    private static PermissionRequest pendingRequest;

    /**
     * The request is held until the result arrives, so the system dialog may stay open through a
     * garbage collection. Setting a new request replaces the old one without answering it.
     */
    public static void setPendingRequest(PermissionRequest request) {
        pendingRequest = request;
        Log.d(TAG, "已暂存待处理的摄像头权限请求");
    }

    public static void handlePermissionResult(boolean granted) {
        PermissionRequest req = pendingRequest;
        if (req == null) {
            Log.w(TAG, "待处理的摄像头权限请求已失效，无法回传授权结果");
            return;
        }

        try {
            if (granted) {
                req.grant(req.getResources());
                Log.d(TAG, "已向网页授予摄像头权限");
            } else {
                req.deny();
                Log.d(TAG, "用户拒绝摄像头权限，已拒绝网页请求");
            }
        } catch (Exception e) {
            Log.e(TAG, "回传摄像头权限结果失败", e);
        } finally {
            // The pending request is cleared in `finally`, so a request is answered at most once,
            // even when `grant()` or `deny()` throws.
            pendingRequest = null;
        }
    }

    public static void clearPendingRequest() {
        pendingRequest = null;
    }
}
