/*
 * Reuses DownloadManager's whole transfer flow unchanged. The createItem override makes every
 * stored item this class's DownloadItem subtype, and the notify overrides send callbacks to this
 * class's own listener. That listener has a separate onDownloadFailed carrying the reason, so a
 * failure is not reported as a cancel. getDownloadList exposes the items gathered while this
 * instance lives.
 */
package fun.braronix.mls.download_core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 改进的下载管理实现（默认）：下载流程与 DownloadManager 相同，另外报告失败原因，并保留本次运行的下载列表
 */
public class ImprovedDownloadManager extends DownloadManager {

    /**
     * Separate from the base class's instance, so this singleton has its own downloads list.
     */
    private static ImprovedDownloadManager instance;

    /**
     * Hides the base class's listener; the overridden notify methods below read only this one.
     */
    private OnDownloadUpdateListener listener;

    public interface OnDownloadUpdateListener {
        void onDownloadAdded(DownloadItem item);

        void onDownloadProgressUpdated(DownloadItem item);

        void onDownloadCompleted(DownloadItem item);

        void onDownloadCancelled(DownloadItem item);

        void onDownloadFailed(DownloadItem item, String reason);
    }

    /**
     * Adds no state; it exists so this listener and getDownloadList can use their own element
     * type.
     */
    public static class DownloadItem extends DownloadManager.DownloadItem {
        public DownloadItem(String fileName, String url, String mimeType) {
            super(fileName, url, mimeType);
        }
    }

    private ImprovedDownloadManager(Context context) {
        super(context);
    }

    public static synchronized ImprovedDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new ImprovedDownloadManager(context);
        }
        return instance;
    }

    public void setOnDownloadUpdateListener(OnDownloadUpdateListener listener) {
        this.listener = listener;
    }

    public List<DownloadItem> getDownloadList() {
        // A fresh copy on each call; later downloads do not appear in a list already returned.
        List<DownloadItem> list = new ArrayList<>();
        for (DownloadManager.DownloadItem item : downloads) {
            // The cast holds because every item in downloads was made by the createItem override
            // below.
            list.add((DownloadItem) item);
        }
        return list;
    }

    @Override
    protected DownloadItem createItem(String fileName, String url, String mimeType) {
        return new DownloadItem(fileName, url, mimeType);
    }

    @Override
    protected void notifyAdded(DownloadManager.DownloadItem item) {
        if (listener != null) listener.onDownloadAdded((DownloadItem) item);
    }

    @Override
    protected void notifyProgress(DownloadManager.DownloadItem item) {
        if (listener != null) listener.onDownloadProgressUpdated((DownloadItem) item);
    }

    @Override
    protected void notifyCompleted(DownloadManager.DownloadItem item) {
        if (listener != null) listener.onDownloadCompleted((DownloadItem) item);
    }

    @Override
    protected void notifyCancelled(DownloadManager.DownloadItem item) {
        if (listener != null) listener.onDownloadCancelled((DownloadItem) item);
    }

    @Override
    protected void notifyFailed(DownloadManager.DownloadItem item, String reason) {
        // Passes the reason to the listener instead of turning the failure into a cancel.
        if (listener != null) listener.onDownloadFailed((DownloadItem) item, reason);
    }
}
