/*
 * Lets a page's client-side generated files be saved by Android. install registers an instance of
 * this class as the JavaScript object AndroidBlobDownload. injectInterceptor runs a script that
 * remembers each Blob passed to URL.createObjectURL and intercepts anchor clicks on a remembered
 * blob URL. The script reads the Blob as a data URL and calls saveBase64 with the name, the MIME
 * type and the base64 text after the first comma, and that call hands the data to the download
 * adapter. A WebView exposes an added interface only from the next page load on, and the script
 * keeps its state on window, so injectInterceptor has to run again on each new page.
 */
package fun.braronix.mls.webview_core;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import fun.braronix.mls.download_core.DownloadManagerAdapter;

/**
 * 拦截网页里客户端生成的 blob 文件，把内容交给 Android 保存。
 *
 * <p>原理：覆盖 URL.createObjectURL 缓存 Blob 对象；当页面点击指向该 blob 的 a 标签时，
 * 用 FileReader 读取为 dataURL，再通过 addJavascriptInterface 交给 Android，经
 * {@link DownloadManagerAdapter#saveBase64File} 保存。
 */
public class BlobDownloadBridge {
    private static final String TAG = "BlobDownloadBridge";
    /**
     * Must equal the window.AndroidBlobDownload name the script checks and calls; with any other
     * name push returns without saving.
     */
    private static final String JS_INTERFACE_NAME = "AndroidBlobDownload";

    private final DownloadManagerAdapter downloadManagerAdapter;

    public BlobDownloadBridge(DownloadManagerAdapter downloadManagerAdapter) {
        this.downloadManagerAdapter = downloadManagerAdapter;
    }

    /**
     * 向 WebView 注入 AndroidBlobDownload JS 接口
     */
    public static void install(WebView webView, DownloadManagerAdapter downloadManagerAdapter) {
        if (webView == null) {
            return;
        }
        webView.addJavascriptInterface(new BlobDownloadBridge(downloadManagerAdapter), JS_INTERFACE_NAME);
        Log.d(TAG, "已注入 AndroidBlobDownload JS接口");
    }

    /**
     * 在当前页面执行 JS 拦截代码
     */
    public static void injectInterceptor(WebView webView) {
        if (webView == null) {
            return;
        }
        // The link's download attribute gives the file name, or else download_ plus the current
        // time in ms. A data URL such as data:text/plain;base64,QUJD sends QUJD as the payload,
        // and an empty Blob type is sent as ''. Both element.click() and real clicks are stopped
        // for remembered blob URLs; real clicks are caught in the capture phase by walking up to
        // the enclosing A. Other links behave normally.
        webView.evaluateJavascript(JS_INTERCEPTOR, null);
    }

    /**
     * The annotation is what makes this method callable from page JavaScript, and the WebView
     * invokes it on a background thread, not the UI thread.
     */
    @JavascriptInterface
    public void saveBase64(String fileName, String mimeType, String base64Data) {
        Log.d(TAG, "收到网页生成的文件: " + fileName + ", mime: " + mimeType + ", 数据长度: "
                + (base64Data != null ? base64Data.length() : 0));
        // Without an adapter the data is only logged by its length and then dropped.
        if (downloadManagerAdapter != null) {
            downloadManagerAdapter.saveBase64File(base64Data, fileName, mimeType);
        }
    }

    // 覆盖 URL.createObjectURL 缓存 Blob 对象 & 拦截 a 标签 blob 下载
    // 该脚本幂等（window.__qmBlobDownloadPatched 守卫），重复注入不会重复挂钩
    private static final String JS_INTERCEPTOR = "(function() {"
            + "  if (window.__qmBlobDownloadPatched) { return; }"
            + "  window.__qmBlobDownloadPatched = true;"
            + "  var blobMap = {};"
            + "  var rawCreateObjectURL = URL.createObjectURL;"
            + "  URL.createObjectURL = function(obj) {"
            + "    var url = rawCreateObjectURL.call(URL, obj);"
            + "    try { if (obj && typeof obj.size === 'number') { blobMap[url] = obj; } } catch (e) {}"
            + "    return url;"
            + "  };"
            + "  function pickName(a) {"
            + "    var n = a.getAttribute('download');"
            + "    return n ? n : ('download_' + Date.now());"
            + "  }"
            + "  function push(blob, name) {"
            + "    if (!blob || !window.AndroidBlobDownload) { return; }"
            + "    var reader = new FileReader();"
            + "    reader.onload = function() {"
            + "      var text = String(reader.result || '');"
            + "      var idx = text.indexOf(',');"
            + "      if (idx < 0) { return; }"
            + "      try {"
            + "        window.AndroidBlobDownload.saveBase64(name, blob.type || '', text.substring(idx + 1));"
            + "      } catch (e) {}"
            + "    };"
            + "    reader.readAsDataURL(blob);"
            + "  }"
            + "  function isBlobLink(a) {"
            + "    var href = a && a.href ? a.href : '';"
            + "    return href.indexOf('blob:') === 0 && blobMap[href];"
            + "  }"
            + "  var rawClick = HTMLAnchorElement.prototype.click;"
            + "  HTMLAnchorElement.prototype.click = function() {"
            + "    try {"
            + "      if (isBlobLink(this)) {"
            + "        push(blobMap[this.href], pickName(this));"
            + "        return;"
            + "      }"
            + "    } catch (e) {}"
            + "    return rawClick.apply(this, arguments);"
            + "  };"
            + "  document.addEventListener('click', function(ev) {"
            + "    var el = ev.target;"
            + "    while (el && el.tagName !== 'A') { el = el.parentNode; }"
            + "    if (!el) { return; }"
            + "    try {"
            + "      if (isBlobLink(el)) {"
            + "        ev.preventDefault();"
            + "        ev.stopPropagation();"
            + "        push(blobMap[el.href], pickName(el));"
            + "      }"
            + "    } catch (e) {}"
            + "  }, true);"
            + "})();";
}
