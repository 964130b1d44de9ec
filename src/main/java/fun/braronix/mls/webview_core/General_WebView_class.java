/*
 * Base fragment for WebView pages; subclasses supply the layout, start URL and log tag.
 * onCreateView inflates the layout and lets a subclass swap the WebView. setupWebView then wires
 * settings, pull-to-refresh, the clients, the download listener and the blob bridge, and the start
 * URL is loaded only if the WebView has none. Link taps go through handleUrl. A file-chooser
 * callback is stored in onShowFileChooser and answered once, either there or in onActivityResult.
 */
package fun.braronix.mls.webview_core;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

import fun.braronix.mls.R;
import fun.braronix.mls.download_core.DownloadManagerAdapter;

/**
 * 通用 WebView 页面基类：加载 getInitialUrl()，处理下拉刷新、进度条、链接跳转、文件上传、
 * 网页摄像头权限和下载（含 blob 下载）
 */
public abstract class General_WebView_class extends Fragment {
    /**
     * Matched in onActivityResult to pick out file chooser results.
     */
    private static final int REQUEST_FILE_CHOOSER = 100;

    protected WebView webView;
    protected SmartSwipeRefreshLayout swipeRefreshLayout;
    protected ProgressBar progressBar;
    /**
     * Created lazily in setupWebView and kept across view recreation; a subclass may set it first.
     */
    protected DownloadManagerAdapter downloadManagerAdapter;
    private ThirdPartyAppLauncher appLauncher;
    /**
     * The WebView expects each stored callback to get exactly one onReceiveValue; null means
     * nothing was chosen.
     */
    private ValueCallback<Uri[]> filePathCallback;

    protected abstract int getLayoutId();

    protected abstract String getInitialUrl();

    protected abstract String getLogTag();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        progressBar = view.findViewById(R.id.progress_bar);
        // The swap happens before setupWebView, so the WebView actually shown gets the clients and
        // listeners.
        webView = onCreateWebView(view.findViewById(R.id.webview));
        setupWebView();
        // 预加载过的 WebView 已有页面，不再重复加载
        if (webView.getUrl() == null) {
            Log.d(getLogTag(), "加载页面: " + getInitialUrl());
            webView.loadUrl(getInitialUrl());
        }
        return view;
    }

    /**
     * 返回要显示的 WebView，子类可以换成预先加载好的实例
     */
    protected WebView onCreateWebView(WebView inflated) {
        return inflated;
    }

    protected void setupWebView() {
        // Reuses an existing adapter so its state survives recreation of the view.
        if (downloadManagerAdapter == null) {
            downloadManagerAdapter = new DownloadManagerAdapter(requireContext());
        }
        appLauncher = new ThirdPartyAppLauncher(requireContext());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        swipeRefreshLayout.setScrollableView(webView);
        // Pull-to-refresh reloads the current page; onPageFinished stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the address itself; true means handleUrl
                // dealt with it.
                return handleUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for each finished page, so each newly loaded document gets the blob
                // interceptor.
                BlobDownloadBridge.injectInterceptor(view);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar hides once loading reaches 100.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // An unanswered earlier callback gets null first, so no callback is left waiting.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                // The last argument clears the stored callback, so FileChooserHelper can mark it
                // as answered.
                boolean shown = FileChooserHelper.showFileChooser(General_WebView_class.this, callback, params,
                        REQUEST_FILE_CHOOSER, () -> filePathCallback = null);
                // 没有弹出时，若 FileChooserHelper 尚未回调则由这里回调 null
                if (!shown && filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                // Returning true tells the WebView this code owns the callback and must answer it.
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Requests without video capture get WebChromeClient's default handling, which
                // denies them.
                if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    super.onPermissionRequest(request);
                    return;
                }
                Activity activity = getActivity();
                if (activity == null) {
                    request.deny();
                } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // Grants all requested resources, not only the camera.
                    request.grant(request.getResources());
                } else {
                    // 结果由宿主 Activity 的 onRequestPermissionsResult 交给 CameraPermissionBridge
                    CameraPermissionBridge.setPendingRequest(request);
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                            CameraPermissionBridge.REQUEST_CAMERA_PERMISSION);
                }
            }
        });

        // The cookie is read for the download address at start and passed on; the adapter decides
        // how to download.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                downloadManagerAdapter.onDownloadStartWithCookie(url, userAgent, contentDisposition, mimetype,
                        contentLength, CookieManager.getInstance().getCookie(url)));
        // Installed before onCreateView loads the start URL, so the first page can see the JS
        // interface.
        BlobDownloadBridge.install(webView, downloadManagerAdapter);
    }

    /**
     * http(s) 链接：Vars.BROWSER_DOMAINS 中的域名（及其子域名）交给系统浏览器，其余在本页打开；
     * 其他协议交给 ThirdPartyAppLauncher
     */
    private boolean handleUrl(String url) {
        // Hosts are matched case-insensitively on the host and its parent domains: with domain
        // "x.com", "sub.x.com" matches but "notx.com" does not.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // A missing host becomes an empty string, which matches no domain.
            String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
            for (String domain : Vars.BROWSER_DOMAINS) {
                if (host.equals(domain) || host.endsWith("." + domain)) {
                    openInBrowser(uri);
                    return true;
                }
            }
            return false;
        }
        // Any scheme other than http(s) is always consumed and never loaded in the WebView.
        appLauncher.launchThirdPartyApp(url);
        return true;
    }

    private void openInBrowser(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(requireContext(), "未找到可用的浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 网页有历史记录时后退并返回 true
     */
    public boolean onBackPressed() {
        // False tells the host Activity to apply its own back handling.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and results arriving after the callback was already answered, are
        // ignored.
        if (requestCode != REQUEST_FILE_CHOOSER || filePathCallback == null) {
            return;
        }
        Uri[] results = null;
        // A cancelled chooser or missing data gives null, telling the page that nothing was
        // chosen.
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            // Multiple selections arrive in ClipData, which takes precedence over the single
            // getData URI.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < results.length; i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
        }
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }
}
