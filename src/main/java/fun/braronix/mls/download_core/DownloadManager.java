/*
 * Downloads files that a WebView hands over, in one of two ways. http(s) addresses are fetched
 * with the page's cookie on a new thread per download and written into the category directory that
 * DownloadPathResolver picks. data: addresses and Base64 blobs are decoded and written at once on
 * the caller's thread. Worker threads change only the DownloadItem and the file. Progress,
 * completion and failure reports are posted to the main thread, where DownloadService and the
 * listener are told. The downloads list and each item's volatile cancelled flag are the state that
 * threads share, and subclasses swap the item type and callbacks through createItem and the notify
 * methods.
 */
package fun.braronix.mls.download_core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 原始下载管理实现：在后台线程下载 http(s) 文件（带 Cookie），保存到 DownloadPathResolver 给出的分类目录，
 * 在主线程回调监听器并通知 DownloadService。data: 地址和 Base64 数据直接解码保存。
 * ImprovedDownloadManager 沿用这里的流程，另外报告失败原因并提供下载列表。
 */
public class DownloadManager implements DownloadListener {
    private static final String TAG = "DownloadManager";
    private static final int BUFFER_SIZE = 8192;
    // 不知道文件大小时，每下载这么多字节报告一次进度
    private static final long UNKNOWN_SIZE_REPORT_STEP = 256 * 1024;

    /**
     * Lazily created shared instance; ImprovedDownloadManager keeps its own separate instance
     * field, so both managers can exist at once, each with its own list and listener.
     */
    private static DownloadManager instance;

    protected final Context context;
    /**
     * Copy-on-write so worker threads, the main thread and cancelDownload can add and iterate
     * without locks; each iteration sees a snapshot. It gets every started http download and every
     * byte save that succeeded, but not byte saves that failed.
     */
    protected final List<DownloadItem> downloads = new CopyOnWriteArrayList<>();
    /**
     * Every report to DownloadService and the listener after a transfer starts goes through this
     * handler, so that work runs on the UI thread in posting order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One listener only; setting another replaces it, and null silences all callbacks.
     */
    private OnDownloadUpdateListener listener;

    public interface OnDownloadUpdateListener {
        void onDownloadAdded(DownloadItem item);

        void onDownloadProgressUpdated(DownloadItem item);

        void onDownloadCompleted(DownloadItem item);

        void onDownloadCancelled(DownloadItem item);
    }

    /**
     * Keeps the application context so the long-lived singleton does not hold an Activity.
     */
    protected DownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The context passed on later calls is ignored once the instance exists.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    public void setOnDownloadUpdateListener(OnDownloadUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The WebView cookie for this address is read when the download starts and travels with
        // the item to the worker thread.
        onDownloadStartWithCookie(url, userAgent, contentDisposition, mimetype, contentLength,
                CookieManager.getInstance().getCookie(url));
    }

    public void onDownloadStartWithCookie(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, String cookies) {
        // URLUtil.guessFileName takes the name from Content-Disposition, the URL or the mime type,
        // in that order of preference.
        startDownload(url, URLUtil.guessFileName(url, contentDisposition, mimetype), mimetype, cookies);
    }

    public void startDownload(String url, String fileName, String mimeType) {
        // An empty cookie means runDownload sends no Cookie header.
        startDownload(url, fileName, mimeType, "");
    }

    public void startDownload(String url, String fileName, String mimeType, String cookie) {
        if (url == null) {
            return;
        }
        // data: addresses are saved synchronously and never reach the service or onDownloadAdded;
        // only completion or failure is reported.
        if (url.startsWith("data:")) {
            saveDataUrl(url, fileName, mimeType);
            return;
        }
        // Any other scheme ends here with a log line and no callback at all.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // blob: 地址由 BlobDownloadBridge 在网页内读取后交给 saveBase64File
            Log.w(TAG, "不支持的下载地址: " + url);
            return;
        }
        DownloadItem item = createItem(fileName, url, mimeType);
        item.setCookie(cookie);
        downloads.add(item);
        // The foreground service is started only when not yet running, but the item is handed over
        // either way; the service shows items it received before it started.
        if (!DownloadService.isRunning()) {
            ContextCompat.startForegroundService(context, new Intent(context, DownloadService.class));
        }
        DownloadService.addDownloadSafely(item);
        // Posted before the thread starts, so "added" always reaches the main thread ahead of any
        // progress post for this item.
        mainHandler.post(() -> notifyAdded(item));
        // One thread per download; the file name in the thread name helps when reading thread
        // dumps.
        new Thread(() -> runDownload(item), "download-" + fileName).start();
    }

    /**
     * 取消该地址上正在进行的下载：下载线程读到下一块数据时停止，并删除未完成的文件
     */
    public void cancelDownload(String url) {
        // Every active item with this address is cancelled, not just the first; completed or
        // already cancelled ones are left alone.
        for (DownloadItem item : downloads) {
            if (item.getUrl().equals(url) && !item.isCompleted() && !item.isCancelled()) {
                // The worker checks this flag before each read, leaves its loop, deletes the
                // partial file and reports nothing further.
                item.setCancelled(true);
                DownloadService service = DownloadService.getInstance();
                if (service != null) {
                    service.removeDownload(item);
                }
                // Progress posts already queued check the flag when they run, so after this the
                // listener hears only the cancel.
                mainHandler.post(() -> notifyCancelled(item));
            }
        }
    }

    /**
     * 把 Base64 数据解码后直接保存为文件（blob: 下载）
     */
    public void saveBase64File(String base64Data, String fileName, String mimeType) {
        try {
            // An empty url gives an item without an address, so equals falls back to the file path
            // for it.
            saveBytes(Base64.decode(base64Data, Base64.DEFAULT), "", fileName, mimeType);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Base64数据无效: " + fileName, e);
        }
    }

    private void saveDataUrl(String url, String fileName, String mimeType) {
        // Format is data:[mime][;base64],payload. For "data:text/plain,a%20b" the header is
        // "text/plain" and the payload "a%20b", which is not base64 and is percent-decoded to "a
        // b".
        int comma = url.indexOf(',');
        if (comma < 0) {
            Log.e(TAG, "data地址无效");
            return;
        }
        String header = url.substring("data:".length(), comma);
        String data = url.substring(comma + 1);
        if (TextUtils.isEmpty(mimeType)) {
            // The mime type is the header up to the first semicolon: "image/png;base64" gives
            // "image/png"; an empty header gives an empty mime type.
            mimeType = header.split(";")[0];
        }
        byte[] bytes = header.endsWith(";base64")
                ? Base64.decode(data, Base64.DEFAULT)
                : Uri.decode(data).getBytes(StandardCharsets.UTF_8);
        // The whole data: string becomes the item's url, so such items compare by that string.
        saveBytes(bytes, url, fileName, mimeType);
    }

    private void saveBytes(byte[] data, String url, String fileName, String mimeType) {
        // The item gets its path and its file is written before it joins the list; on IOException
        // the file is deleted, failure is reported and the item is never added.
        DownloadItem item = createItem(fileName, url, mimeType);
        File target = getTargetFile(item);
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "保存文件失败: " + target, e);
            target.delete();
            reportFailed(item, "保存文件失败");
            return;
        }
        // reportCompleted copies bytesRead into fileSize, so this sets the final size shown.
        item.setBytesRead(data.length);
        downloads.add(item);
        reportCompleted(item);
    }

    /**
     * The directory comes from the file name and mime type; the absolute path is stored on the
     * item before any byte is written, and an existing file of the same name is overwritten.
     */
    private File getTargetFile(DownloadItem item) {
        File dir = DownloadPathResolver.getCategoryDir(DownloadPathResolver.getSaveRootDir(context),
                item.getFileName(), item.getMimeType());
        File target = new File(dir, item.getFileName());
        item.setFilePath(target.getAbsolutePath());
        return target;
    }

    private void runDownload(DownloadItem item) {
        File target = getTargetFile(item);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(item.getUrl()).openConnection();
            if (!TextUtils.isEmpty(item.getCookie())) {
                connection.setRequestProperty("Cookie", item.getCookie());
            }
            // getResponseCode sends the request. Codes of 400 and up become an IOException whose
            // message carries the code, so a 404 fails with a reason containing "404".
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("服务器返回 " + code);
            }
            // getContentLengthLong returns -1 when the server gives no length, which makes
            // updateProgress switch to fixed byte steps.
            item.setFileSize(connection.getContentLengthLong());
            long startTime = System.currentTimeMillis();
            // Opening the output creates or truncates the target file before the first byte
            // arrives; every exit path other than completion deletes it.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                // The flag is checked before each read, so a cancel takes effect after at most one
                // more read of up to 8192 bytes.
                while (!item.isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    item.setBytesRead(item.getBytesRead() + count);
                    // Posting only when updateProgress returns true bounds main-thread work to
                    // about one post per percent when the size is known.
                    if (updateProgress(item, startTime)) {
                        // The lambda reads the item when it runs, so it shows the latest values
                        // rather than those at posting time.
                        mainHandler.post(() -> {
                            // 取消后才轮到的进度更新不再写回通知
                            if (item.isCancelled()) return;
                            DownloadService service = DownloadService.getInstance();
                            if (service != null) {
                                service.updateDownloadProgress(item);
                            }
                            notifyProgress(item);
                        });
                    }
                }
            }
            // A cancelled transfer only deletes its file here; cancelDownload has already posted
            // the cancel callback.
            if (item.isCancelled()) {
                target.delete();
                return;
            }
            reportCompleted(item);
        } catch (IOException e) {
            // The partial file goes in every failure; the failure is reported only if the item was
            // not cancelled, since a cancel has its own callback.
            target.delete();
            if (!item.isCancelled()) {
                Log.e(TAG, "下载失败: " + item.getUrl(), e);
                reportFailed(item, e.getMessage() != null ? e.getMessage() : "网络错误");
            }
        } finally {
            // The connection is released on success, failure and cancel alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 更新进度、速度和剩余时间；返回 true 表示需要报告（百分比变化，或大小未知时又下载了一段）
     */
    private boolean updateProgress(DownloadItem item, long startTime) {
        // Known size: 8192 of 200000 bytes gives 8192*100/200000 = 4 by integer division, unlike
        // the stored 0, so it reports. Unknown size: progress stays 0 and it reports each time
        // 262144 more bytes have arrived since the last report.
        long bytesRead = item.getBytesRead();
        long fileSize = item.getFileSize();
        int progress = fileSize > 0 ? (int) (bytesRead * 100 / fileSize) : 0;
        boolean changed = fileSize > 0
                ? progress != item.getProgress()
                : bytesRead - item.getLastBytesRead() >= UNKNOWN_SIZE_REPORT_STEP;
        if (!changed) {
            return false;
        }
        // Average bytes per second since start, with the elapsed time held at 1 ms or more to
        // avoid dividing by zero. For 100000 bytes after 1000 ms of a 1000000-byte file, speed is
        // 100000 B/s and remaining is 900000/100000 = 9 seconds.
        long speed = bytesRead * 1000 / Math.max(1, System.currentTimeMillis() - startTime);
        item.setProgress(progress);
        item.setLastBytesRead(bytesRead);
        item.setDownloadSpeed(DownloadListAdapter.formatFileSize(speed) + "/s");
        item.setRemainingTime(fileSize > 0 && speed > 0 ? "剩余 " + formatTime((fileSize - bytesRead) / speed) : "剩余时间未知");
        return true;
    }

    /**
     * Item state is set on the calling thread before the post; fileSize becomes the bytes actually
     * read, so an unknown length of -1 ends as the real size.
     */
    private void reportCompleted(DownloadItem item) {
        item.setCompleted(true);
        item.setProgress(100);
        item.setFileSize(item.getBytesRead());
        mainHandler.post(() -> {
            DownloadService service = DownloadService.getInstance();
            if (service != null) {
                service.showDownloadComplete(item);
            }
            notifyCompleted(item);
        });
    }

    /**
     * Failure leaves the item's flags untouched: it stays in downloads, neither completed nor
     * cancelled.
     */
    private void reportFailed(DownloadItem item, String reason) {
        mainHandler.post(() -> {
            DownloadService service = DownloadService.getInstance();
            if (service != null) {
                service.showDownloadFailed(item, reason);
            }
            notifyFailed(item, reason);
        });
    }

    private static String formatTime(long seconds) {
        // Under 60 seconds only seconds are shown; 125 seconds shows as 2 minutes 5 seconds.
        return seconds < 60 ? seconds + "秒" : seconds / 60 + "分" + seconds % 60 + "秒";
    }

    // 以下方法在主线程调用；ImprovedDownloadManager 覆盖它们，改用自己的下载项和监听器

    protected DownloadItem createItem(String fileName, String url, String mimeType) {
        // Every item in downloads comes from this factory, which lets a subclass rely on its own
        // item type.
        return new DownloadItem(fileName, url, mimeType);
    }

    protected void notifyAdded(DownloadItem item) {
        if (listener != null) listener.onDownloadAdded(item);
    }

    protected void notifyProgress(DownloadItem item) {
        if (listener != null) listener.onDownloadProgressUpdated(item);
    }

    protected void notifyCompleted(DownloadItem item) {
        if (listener != null) listener.onDownloadCompleted(item);
    }

    protected void notifyCancelled(DownloadItem item) {
        if (listener != null) listener.onDownloadCancelled(item);
    }

    /**
     * 原始实现没有失败回调，失败按取消报告
     */
    protected void notifyFailed(DownloadItem item, String reason) {
        // Without a failure callback in this listener, a failed download reaches it as
        // onDownloadCancelled.
        notifyCancelled(item);
    }

    /**
     * Download state shared by worker and main thread; only completed and cancelled are volatile,
     * the other fields are written by the worker and read by callbacks it posts.
     */
    public static class DownloadItem implements IDownloadItem {
        private final String fileName;
        private final String url;
        private final String mimeType;
        private String cookie;
        private volatile boolean completed;
        private volatile boolean cancelled;
        private int progress;
        private String filePath;
        private long fileSize;
        private long bytesRead;
        private long lastBytesRead;
        private String downloadSpeed = "";
        private String remainingTime = "";
        private String date;
        private String fileExtension;

        public DownloadItem(String fileName, String url, String mimeType) {
            this.fileName = fileName;
            this.url = url;
            this.mimeType = mimeType;
            // The creation time is formatted once, in the default locale.
            this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
        }

        /**
         * 同一下载（同一地址）的两个下载项相等；磁盘上的文件没有地址，按文件路径比较
         */
        @Override
        public boolean equals(Object o) {
            // Items with an address are equal when their addresses match, whatever their file
            // names. Items without one are equal only if both lack an address and share a non-null
            // file path.
            if (this == o) return true;
            if (!(o instanceof DownloadItem)) return false;
            DownloadItem other = (DownloadItem) o;
            if (!TextUtils.isEmpty(url)) {
                return url.equals(other.url);
            }
            return TextUtils.isEmpty(other.url) && filePath != null && filePath.equals(other.filePath);
        }

        @Override
        public int hashCode() {
            // Agrees with equals: the address hash, else the file path hash, else 0.
            return !TextUtils.isEmpty(url) ? url.hashCode() : (filePath != null ? filePath.hashCode() : 0);
        }

        @Override
        public String getFileName() { return fileName; }

        @Override
        public String getUrl() { return url; }

        @Override
        public String getMimeType() { return mimeType; }

        public String getCookie() { return cookie; }

        public void setCookie(String cookie) { this.cookie = cookie; }

        public boolean isCompleted() { return completed; }

        public void setCompleted(boolean completed) { this.completed = completed; }

        public boolean isCancelled() { return cancelled; }

        public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

        @Override
        public int getProgress() { return progress; }

        public void setProgress(int progress) { this.progress = progress; }

        public String getFilePath() { return filePath; }

        public void setFilePath(String filePath) { this.filePath = filePath; }

        public long getFileSize() { return fileSize; }

        public void setFileSize(long fileSize) { this.fileSize = fileSize; }

        public long getBytesRead() { return bytesRead; }

        public void setBytesRead(long bytesRead) { this.bytesRead = bytesRead; }

        public long getLastBytesRead() { return lastBytesRead; }

        public void setLastBytesRead(long lastBytesRead) { this.lastBytesRead = lastBytesRead; }

        @Override
        public String getDownloadSpeed() { return downloadSpeed; }

        public void setDownloadSpeed(String downloadSpeed) { this.downloadSpeed = downloadSpeed; }

        public String getRemainingTime() { return remainingTime; }

        public void setRemainingTime(String remainingTime) { this.remainingTime = remainingTime; }

        public String getDate() { return date; }

        public void setDate(String date) { this.date = date; }

        /**
         * 未设置时取文件名的扩展名（小写），没有扩展名时为空字符串
         */
        public String getFileExtension() {
            // An explicitly set extension, even an empty one, wins over the one derived from the
            // file name.
            return fileExtension != null ? fileExtension : DownloadPathResolver.getExtension(fileName);
        }

        public void setFileExtension(String fileExtension) { this.fileExtension = fileExtension; }
    }
}
