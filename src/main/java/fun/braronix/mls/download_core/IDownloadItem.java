/*
 * Read-only view of a download that notification code needs, implemented by
 * DownloadManager.DownloadItem and so by its subclass.
 */
package fun.braronix.mls.download_core;

/**
 * DownloadService 显示通知时需要的下载项信息，两种下载管理器的 DownloadItem 都实现它
 */
public interface IDownloadItem {
    String getUrl();

    String getFileName();

    int getProgress();

    String getDownloadSpeed();

    String getMimeType();
}
