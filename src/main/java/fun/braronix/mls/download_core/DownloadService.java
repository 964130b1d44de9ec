/*
 * Runs a foreground service that keeps one ongoing notification for downloads in progress and
 * posts a separate dismissible notification when each one finishes or fails. Downloads are tracked
 * in a map keyed by URL, and callers reach the service through the static instance set in onCreate
 * and cleared in onDestroy. Items reported before the service exists wait in a static queue and
 * move into the map in onCreate, so the first foreground notification built in onStartCommand
 * already counts them. Result notifications open MainActivity with an extra asking for the files
 * tab.
 */
package fun.braronix.mls.download_core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import fun.braronix.mls.R;
import fun.braronix.mls.activitys.MainActivity;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 下载前台服务，用于在后台显示下载通知
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    private static final String CHANNEL_ID = "DOWNLOAD_SERVICE_CHANNEL";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Result notification IDs are this base plus a value below 100000, which keeps them apart from
     * NOTIFICATION_ID.
     */
    private static final int NOTIFICATION_ID_RESULT_BASE = 2000;
    /**
     * Request code shared by every result PendingIntent; with FLAG_UPDATE_CURRENT they all refer
     * to one PendingIntent.
     */
    private static final int REQUEST_OPEN_FILES = 2001;
    public static final String EXTRA_OPEN_FILES_TAB = "open_files_tab";

    private final IBinder binder = new DownloadBinder();
    private NotificationManager notificationManager;
    /**
     * Keyed by URL, so two items with the same URL take one slot, and the later one replaces the
     * earlier in counts and notifications.
     */
    private final ConcurrentHashMap<String, IDownloadItem> activeDownloads = new ConcurrentHashMap<>();

    // 单例实例，用于在静态方法中访问
    private static DownloadService instance;
    // Service启动前的暂存下载任务队列
    private static final List<IDownloadItem> pendingDownloads = new CopyOnWriteArrayList<>();

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    public static DownloadService getInstance() {
        return instance;
    }

    public static boolean isRunning() {
        return instance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the queue is drained, so addDownloadSafely calls made from here on go
        // straight to addDownload.
        instance = this;
        Log.d(TAG, "DownloadService created");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel();

        // Service就绪后，补发暂存的下载任务通知
        if (!pendingDownloads.isEmpty()) {
            // Items are copied into the map without posting a notification; onStartCommand, which
            // runs after onCreate, builds the foreground notification from the map.
            for (IDownloadItem item : pendingDownloads) {
                activeDownloads.put(item.getUrl(), item);
            }
            // 只移除已补发的任务，复制期间新暂存的留待下次补发
            pendingDownloads.removeAll(activeDownloads.values());
            Log.d(TAG, "已补发暂存的下载任务，共 " + activeDownloads.size() + " 个");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "DownloadService started");
        // Runs on every start command and rebuilds the notification from the current map each
        // time.
        startForeground(NOTIFICATION_ID, buildForegroundNotification());
        // START_STICKY asks the system to recreate the service after it is killed and to call this
        // again with a null intent, which is not read here.
        return START_STICKY;
    }

    /**
     * 根据 activeDownloads 构建前台Service通知
     */
    private Notification buildForegroundNotification() {
        if (activeDownloads.isEmpty()) {
            return createNotification("文件下载服务", "等待下载任务...", 0);
        }
        // ConcurrentHashMap iteration order is not insertion order, so the file named here can be
        // any active item. With three items the title reads 正在下载: name 等 3 个文件.
        IDownloadItem firstItem = activeDownloads.values().iterator().next();
        String contentTitle = activeDownloads.size() > 1
                ? "正在下载: " + firstItem.getFileName() + " 等 " + activeDownloads.size() + " 个文件"
                : "正在下载: " + firstItem.getFileName();
        return createNotification(
                contentTitle,
                firstItem.getProgress() + "%",
                firstItem.getProgress()
        );
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "DownloadService bound");
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that addDownloadSafely queues items again instead of calling a destroyed
        // service.
        instance = null;
        Log.d(TAG, "DownloadService destroyed");
        stopForeground(true);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "Task removed, but service continues running");
    }

    /**
     * 创建通知渠道
     */
    private void createNotificationChannel() {
        // Creating a channel with an existing ID does not duplicate it, so calling this on every
        // onCreate is harmless.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "下载服务",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("用于在后台下载文件");
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * 创建前台服务通知
     */
    private Notification createNotification(String title, String content, int progress) {
        // The progress bar maximum is fixed at 100, so progress is read as a percentage from 0 to
        // 100.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_download_empty)
                .setOngoing(true)
                .setProgress(100, progress, false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .build();
    }

    /**
     * 添加下载任务
     */
    public void addDownload(IDownloadItem item) {
        // Replaces any item already stored under the same URL.
        activeDownloads.put(item.getUrl(), item);
        updateNotificationForCount();
    }

    /**
     * 安全地通知有新下载任务，Service未启动时暂存，Service就绪后补发
     * @param item 下载项
     */
    public static void addDownloadSafely(IDownloadItem item) {
        // The queue is a CopyOnWriteArrayList, so adding while onCreate iterates it does not
        // throw; an item added during that loop is not in the snapshot and stays queued.
        DownloadService service = getInstance();
        if (service != null) {
            service.addDownload(item);
        } else {
            pendingDownloads.add(item);
            Log.d(TAG, "Service未就绪，下载任务已暂存待补发通知");
        }
    }

    /**
     * 移除下载任务
     */
    public void removeDownload(IDownloadItem item) {
        // Only the count notification is refreshed; no result notification is posted.
        activeDownloads.remove(item.getUrl());
        updateNotificationForCount();
    }

    /**
     * 更新下载进度通知
     */
    public void updateDownloadProgress(IDownloadItem item) {
        Notification notification = createNotification(
                "正在下载: " + item.getFileName(),
                item.getDownloadSpeed() + " - " + item.getProgress() + "%",
                item.getProgress()
        );
        // Posts under NOTIFICATION_ID, replacing the count summary with this single item's speed
        // and percentage until the next count update.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * 根据当前活跃下载数动态更新前台通知
     */
    private void updateNotificationForCount() {
        int count = activeDownloads.size();
        String content = count > 0 ? count + " 个文件正在下载" : "等待下载任务";
        // Unlike createNotification, this summary has no progress bar and no category.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("文件下载服务")
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_download_empty)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * 显示下载完成通知
     */
    public void showDownloadComplete(IDownloadItem item) {
        activeDownloads.remove(item.getUrl());
        // 如果没有活跃下载了，取消进度通知
        if (activeDownloads.isEmpty()) {
            // Once the map is empty, the ongoing notification is removed rather than replaced with
            // an idle one.
            notificationManager.cancel(NOTIFICATION_ID);
        } else {
            // 更新前台通知为实际的活跃下载数
            updateNotificationForCount();
        }

        // The label comes from DownloadPathResolver using the item's name and MIME type, so it
        // names the category folder the resolver would choose.
        String saveLocation = DownloadPathResolver.getSaveLocationName(item.getFileName(), item.getMimeType());
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("下载完成")
                .setContentText(item.getFileName() + "\n已保存到 " + saveLocation)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(item.getFileName() + "\n已保存到 " + saveLocation + "\n点击查看文件列表"))
                .setSmallIcon(R.drawable.ic_download_empty)
                .setContentIntent(createOpenFilesPendingIntent())
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build();

        // Posted under its own ID, so it stays visible after NOTIFICATION_ID is cancelled above.
        notificationManager.notify(buildResultNotificationId(item), notification);
    }

    /**
     * 显示下载失败通知
     */
    public void showDownloadFailed(IDownloadItem item, String error) {
        // Same bookkeeping as showDownloadComplete before the failure notice is posted.
        activeDownloads.remove(item.getUrl());
        if (activeDownloads.isEmpty()) {
            notificationManager.cancel(NOTIFICATION_ID);
        } else {
            updateNotificationForCount();
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("下载失败")
                .setContentText(item.getFileName() + ": " + error)
                .setSmallIcon(R.drawable.ic_download_empty)
                .setContentIntent(createOpenFilesPendingIntent())
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build();

        notificationManager.notify(buildResultNotificationId(item), notification);
    }

    private int buildResultNotificationId(IDownloadItem item) {
        String fileName = item.getFileName();
        int baseId;
        if (fileName != null && !fileName.isEmpty()) {
            // The same file name always gives the same ID, so a later result for that name
            // replaces the earlier notification; for example, a hash of -123456 gives 23456 and ID
            // 25456. Without a name, the current time in milliseconds modulo 100000 is used.
            baseId = Math.abs(fileName.hashCode()) % 100000;
        } else {
            baseId = (int) (System.currentTimeMillis() % 100000);
        }
        return NOTIFICATION_ID_RESULT_BASE + baseId;
    }

    private PendingIntent createOpenFilesPendingIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(EXTRA_OPEN_FILES_TAB, true);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and delivers the intent to
        // onNewIntent instead of creating a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required when targeting API 31 and above, and FLAG_UPDATE_CURRENT
        // refreshes the extras of the shared PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, REQUEST_OPEN_FILES, intent, flags);
    }

    public int getActiveDownloadCount() {
        return activeDownloads.size();
    }
}
