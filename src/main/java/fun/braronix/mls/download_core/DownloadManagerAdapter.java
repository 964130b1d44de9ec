/*
 * Routes download requests to one of two managers, ImprovedDownloadManager or DownloadManager,
 * chosen by a flag that defaults to the improved one and is read on every call. Both managers are
 * fetched as singletons in the constructor, so the adapter only forwards calls and holds no
 * download state of its own. Events from the improved manager are copied into
 * DownloadManager.DownloadItem objects, so callers see one item type whichever manager runs. Below
 * Android 11, WebView download starts skip both managers and open the URL in the system browser,
 * with the stored auth token added for the portal host.
 */
package fun.braronix.mls.download_core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.DownloadListener;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * 下载管理适配器
 * 用于在不同的下载管理实现之间切换
 */
public class DownloadManagerAdapter {
    private static final String TAG = "DownloadManagerAdapter";
    
    // 用户认证相关常量
    private static final String PREFS_NAME = "UserPrefs";
    /**
     * Key under which the auth token is read from the UserPrefs preferences; the token is appended
     * only when a non-empty value is stored there.
     */
    private static final String KEY_AUTH_TOKEN = "auth_token";
    // 令牌只发给门户自己的站点（与 GeneralWebviewActivity 的默认地址相同）
    private static final String TOKEN_HOST = "portal.example";
    
    /**
     * Used to fetch both manager singletons, to read SharedPreferences and to start the browser
     * activity and show toasts.
     */
    private Context context;
    private ImprovedDownloadManager improvedDownloadManager;
    private DownloadManager legacyDownloadManager; // 保留原始實現作為備用
    /**
     * Read on each forwarded call, so changing it redirects later calls but does not move a
     * listener already registered on the other manager.
     */
    private boolean useImprovedImplementation = true; // 默認使用改進的實現
    
    /**
     * 构造函数
     * @param context 上下文
     */
    public DownloadManagerAdapter(Context context) {
        this.context = context;
        // 初始化两种下载管理器实现
        improvedDownloadManager = ImprovedDownloadManager.getInstance(context);
        legacyDownloadManager = DownloadManager.getInstance(context);
    }
    
    /**
     * 设置是否使用改进的实现
     * @param useImproved 是否使用改进的实现
     */
    public void setUseImprovedImplementation(boolean useImproved) {
        // Call this before setOnDownloadUpdateListener, because the listener is registered only on
        // the manager selected at that moment.
        this.useImprovedImplementation = useImproved;
    }
    
    /**
     * 检查是否使用改进的实现
     * @return 是否使用改进的实现
     */
    public boolean isUsingImprovedImplementation() {
        return useImprovedImplementation;
    }
    
    /**
     * 设置下载更新监听器
     * @param listener 监听器
     */
    public void setOnDownloadUpdateListener(final DownloadManager.OnDownloadUpdateListener listener) {
        // Each event builds a fresh legacy item through convertToLegacyItem, so the listener gets
        // a copy, and changes made through its setters do not reach the improved manager's item.
        if (useImprovedImplementation) {
            // 创建适配器，将改进版监听事件转换为原始监听器事件类型
            ImprovedDownloadManager.OnDownloadUpdateListener improvedListener = 
                new ImprovedDownloadManager.OnDownloadUpdateListener() {
                    @Override
                    public void onDownloadAdded(ImprovedDownloadManager.DownloadItem item) {
                        // 转换为原始类型
                        DownloadManager.DownloadItem legacyItem = convertToLegacyItem(item);
                        listener.onDownloadAdded(legacyItem);
                    }
                    
                    @Override
                    public void onDownloadProgressUpdated(ImprovedDownloadManager.DownloadItem item) {
                        // 转换为原始类型
                        DownloadManager.DownloadItem legacyItem = convertToLegacyItem(item);
                        listener.onDownloadProgressUpdated(legacyItem);
                    }
                    
                    @Override
                    public void onDownloadCompleted(ImprovedDownloadManager.DownloadItem item) {
                        // 转换为原始类型
                        DownloadManager.DownloadItem legacyItem = convertToLegacyItem(item);
                        listener.onDownloadCompleted(legacyItem);
                    }
                    
                    @Override
                    public void onDownloadCancelled(ImprovedDownloadManager.DownloadItem item) {
                        // 转换为原始类型
                        DownloadManager.DownloadItem legacyItem = convertToLegacyItem(item);
                        listener.onDownloadCancelled(legacyItem);
                    }
                    
                    @Override
                    public void onDownloadFailed(ImprovedDownloadManager.DownloadItem item, String reason) {
                        // 转换为原始类型
                        DownloadManager.DownloadItem legacyItem = convertToLegacyItem(item);
                        // The legacy listener has no failure callback, so a failure arrives as a
                        // cancellation and the reason string is dropped.
                        listener.onDownloadCancelled(legacyItem); // 使用取消事件代替失败事件
                    }
                };
            
            improvedDownloadManager.setOnDownloadUpdateListener(improvedListener);
        } else {
            legacyDownloadManager.setOnDownloadUpdateListener(listener);
        }
    }
    
    /**
     * 获取下载监听器
     * @return 下载监听器
     */
    public DownloadListener getDownloadListener() {
        // Returns the manager object itself, so both managers act as WebView DownloadListener
        // implementations; a WebView holding an earlier result keeps sending to that manager after
        // a switch.
        return useImprovedImplementation ? improvedDownloadManager : legacyDownloadManager;
    }
    
    /**
     * 开始下载文件，不带cookie
     * @param url Blob URL、网络URL或dataURL
     * @param filename 文件名
     * @param mimeType MIME类型
     */
    public void startDownload(String url, String filename, String mimeType) {
        // 调用带cookie参数的重载方法，传递空字符串作为cookie
        startDownload(url, filename, mimeType, "");
    }

    /**
     * 开始下载文件，带cookie
     * @param url Blob URL、网络URL或dataURL
     * @param filename 文件名
     * @param mimeType MIME类型
     * @param cookie Cookie字符串
     */
    public void startDownload(String url, String filename, String mimeType, String cookie) {
        // The improved manager gets the cookie unchanged, even when it is empty or null. The
        // legacy manager gets the cookie overload only for a non-empty cookie, so the
        // three-argument startDownload, which passes an empty string, ends at its basic method.
        if (useImprovedImplementation) {
            improvedDownloadManager.startDownload(url, filename, mimeType, cookie);
        } else {
            // 使用原有实现
            if (cookie != null && !cookie.isEmpty()) {
                // 当有cookie时，调用带cookie的方法
                legacyDownloadManager.startDownload(url, filename, mimeType, cookie);
            } else {
                // 没有cookie时，使用基本下载方法
                legacyDownloadManager.startDownload(url, filename, mimeType);
            }
        }
    }
    
    /**
     * 取消下载
     * @param id 下载ID
     */
    public void cancelDownload(String id) {
        // The id goes to whichever manager is selected now, so an id from a download started
        // before a switch is sent to the other manager.
        if (useImprovedImplementation) {
            improvedDownloadManager.cancelDownload(id);
        } else {
            legacyDownloadManager.cancelDownload(id);
        }
    }
    
    /**
     * 获取下载列表
     * @return 下载列表
     */
    public List<?> getDownloadList() {
        // The legacy branch always returns an immutable empty list without asking DownloadManager,
        // so callers must not add to the result.
        if (useImprovedImplementation) {
            return improvedDownloadManager.getDownloadList();
        } else {
            // 原始实现返回一个空列表
            return Collections.emptyList();
        }
    }
    
    /**
     * 将 ImprovedDownloadManager.DownloadItem 转换为 DownloadManager.DownloadItem
     * @param improvedItem 改进版下载项目
     * @return 原始下载项目
     */
    private DownloadManager.DownloadItem convertToLegacyItem(ImprovedDownloadManager.DownloadItem improvedItem) {
        // Builds a new legacy item from name, URL and MIME type, then copies each state field by
        // hand. A field added to either item class is not carried over unless a matching setter
        // call is added here.
        DownloadManager.DownloadItem legacyItem = new DownloadManager.DownloadItem(
            improvedItem.getFileName(),
            improvedItem.getUrl(),
            improvedItem.getMimeType()
        );
        
        // 设置其他属性
        legacyItem.setCookie(improvedItem.getCookie());
        legacyItem.setCompleted(improvedItem.isCompleted());
        legacyItem.setCancelled(improvedItem.isCancelled());
        legacyItem.setProgress(improvedItem.getProgress());
        legacyItem.setFilePath(improvedItem.getFilePath());
        legacyItem.setFileSize(improvedItem.getFileSize());
        legacyItem.setBytesRead(improvedItem.getBytesRead());
        legacyItem.setLastBytesRead(improvedItem.getLastBytesRead());
        legacyItem.setDownloadSpeed(improvedItem.getDownloadSpeed());
        legacyItem.setRemainingTime(improvedItem.getRemainingTime());
        legacyItem.setDate(improvedItem.getDate());
        
        return legacyItem;
    }
    
    /**
     * 将 DownloadManager.DownloadItem 转换为 ImprovedDownloadManager.DownloadItem
     * @param legacyItem 原始下载项目
     * @return 改进版下载项目
     */
    private ImprovedDownloadManager.DownloadItem convertToImprovedItem(DownloadManager.DownloadItem legacyItem) {
        // Mirror of convertToLegacyItem, copying the same fields in the other direction.
        ImprovedDownloadManager.DownloadItem improvedItem = new ImprovedDownloadManager.DownloadItem(
            legacyItem.getFileName(),
            legacyItem.getUrl(),
            legacyItem.getMimeType()
        );
        
        // 设置其他属性
        improvedItem.setCookie(legacyItem.getCookie());
        improvedItem.setCompleted(legacyItem.isCompleted());
        improvedItem.setCancelled(legacyItem.isCancelled());
        improvedItem.setProgress(legacyItem.getProgress());
        improvedItem.setFilePath(legacyItem.getFilePath());
        improvedItem.setFileSize(legacyItem.getFileSize());
        improvedItem.setBytesRead(legacyItem.getBytesRead());
        improvedItem.setLastBytesRead(legacyItem.getLastBytesRead());
        improvedItem.setDownloadSpeed(legacyItem.getDownloadSpeed());
        improvedItem.setRemainingTime(legacyItem.getRemainingTime());
        improvedItem.setDate(legacyItem.getDate());
        
        return improvedItem;
    }
    
    /**
     * 直接保存Base64数据为文件
     * 用于处理blob:和data:格式的Base64数据
     * @param base64Data Base64编码的文件内容
     * @param fileName 文件名
     * @param mimeType MIME类型
     */
    public void saveBase64File(String base64Data, String fileName, String mimeType) {
        // Unlike onDownloadStartWithCookie, this path has no Android version check, so base64 data
        // is saved by a manager on every version.
        if (useImprovedImplementation) {
            improvedDownloadManager.saveBase64File(base64Data, fileName, mimeType);
        } else {
            // 使用原始实现处理Base64编码的文件内容
            legacyDownloadManager.saveBase64File(base64Data, fileName, mimeType);
        }
    }
    
    /**
     * 下载文件并添加cookie
     * @param url 下载的URL
     * @param userAgent 用户代理
     * @param contentDisposition 内容处置
     * @param mimetype MIME类型
     * @param contentLength 内容长度
     * @param cookies Cookie
     */
    public void onDownloadStartWithCookie(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, String cookies) {
        // Android 11 (API 30) 以下直接跳转浏览器下载
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // contentDisposition, mimetype and cookies are not used on this path. The browser
            // fetches the URL without the WebView's cookies, apart from the app token that
            // openInBrowser may append, and if openInBrowser rejects the URL nothing is
            // downloaded.
            openInBrowser(url);
            return;
        }
        if (useImprovedImplementation) {
            improvedDownloadManager.onDownloadStartWithCookie(url, userAgent, contentDisposition, mimetype, contentLength, cookies);
        } else {
            legacyDownloadManager.onDownloadStartWithCookie(url, userAgent, contentDisposition, mimetype, contentLength, cookies);
        }
    }

    /**
     * 跳转系统浏览器进行下载
     */
    private void openInBrowser(String url) {
        if (context == null) {
            Log.e(TAG, "跳转浏览器失败：context为空");
            return;
        }
        if (url == null || url.isEmpty()) {
            Log.e(TAG, "跳转浏览器失败：下载链接为空");
            return;
        }
        // A blob: URL only resolves inside the page that created it, so a browser could not fetch
        // it; it is dropped without a toast.
        if (url.startsWith("blob:")) {
            Log.w(TAG, "收到blob地址，跳过浏览器跳转: " + url);
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            Log.e(TAG, "跳转浏览器失败：非网络地址 " + url);
            Toast.makeText(context, "该文件无法通过浏览器下载", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Only https URLs on TOKEN_HOST are changed, and the intent's Uri is parsed from the
            // URL after the token is added.
            String tokenUrl = appendAppToken(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(tokenUrl));
            // Required because context may be a non-Activity context, such as the application
            // context, which can start an activity only in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Toast.makeText(context, "已跳转浏览器下载，请在浏览器中查看下载进度", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Catches ActivityNotFoundException when no app handles ACTION_VIEW for the URL, among
            // other failures, and reports every one of them as no browser found.
            Log.e(TAG, "跳转浏览器下载失败", e);
            Toast.makeText(context, "未找到可用的浏览器，无法下载文件", Toast.LENGTH_LONG).show();
        }
    }
    
    // 为门户的 https 地址追加app_token参数（已登录且链接中尚未包含时）
    private String appendAppToken(String url) {
        // Returns the URL untouched unless it is https and its host matches TOKEN_HOST, ignoring
        // case; a null host from getHost() counts as no match.
        if (url == null || !url.startsWith("https://") || !TOKEN_HOST.equalsIgnoreCase(Uri.parse(url).getHost())) {
            return url;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_AUTH_TOKEN, null);

        if (token != null && !token.isEmpty() && !url.contains("app_token=")) {
            if (url.contains("?")) {
                return url + "&app_token=" + token;
            } else {
                return url + "?app_token=" + token;
            }
        }

        return url;
    }
}
