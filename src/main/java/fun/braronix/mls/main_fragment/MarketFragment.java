/*
 * Home tab showing the market page, which can be loading before the fragment exists. preloadMarket
 * builds a WebView on the main activity, installs the blob download bridge and starts loading.
 * When the fragment creates its view, onCreateWebView puts that WebView where the layout's WebView
 * was. The base class then sets it up and skips the initial load because it already has a URL.
 */
package fun.braronix.mls.main_fragment;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fun.braronix.mls.R;
import fun.braronix.mls.activitys.MainActivity;
import fun.braronix.mls.download_core.DownloadManagerAdapter;
import fun.braronix.mls.webview_core.BlobDownloadBridge;
import fun.braronix.mls.webview_core.General_WebView_class;

/**
 * 首页：市场门户页面
 */
public class MarketFragment extends General_WebView_class {
    // 与 GeneralWebviewActivity 的默认地址相同
    private static final String MARKET_URL = "https://portal.example";

    // preloadMarket 提前创建并开始加载的 WebView，页面创建视图时直接显示它
    private static WebView preloadedWebView;

    /**
     * 在页面视图创建之前开始加载门户页面，需在 MainActivity.onCreate 中调用
     */
    public static void preloadMarket() {
        // With no main activity nothing is preloaded; the inflated WebView is used and the base
        // class loads the page itself.
        Activity activity = MainActivity.getMainActivity();
        if (activity == null) {
            return;
        }
        preloadedWebView = new WebView(activity);
        preloadedWebView.getSettings().setJavaScriptEnabled(true);
        preloadedWebView.getSettings().setDomStorageEnabled(true);
        // Temporary client until setupWebView replaces it; meanwhile each finished page still gets
        // the blob interceptor.
        preloadedWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                BlobDownloadBridge.injectInterceptor(view);
            }
        });
        // JS 接口只对之后加载的页面可见，所以在加载前注入
        BlobDownloadBridge.install(preloadedWebView, new DownloadManagerAdapter(activity));
        preloadedWebView.loadUrl(MARKET_URL);
    }

    @Override
    protected WebView onCreateWebView(WebView inflated) {
        // Without a preloaded instance the layout's own WebView is used unchanged.
        if (preloadedWebView == null) {
            return inflated;
        }
        // A view can have only one parent, so it is detached from any earlier fragment view before
        // being added again.
        if (preloadedWebView.getParent() != null) {
            ((ViewGroup) preloadedWebView.getParent()).removeView(preloadedWebView);
        }
        // Inserting at the same index with the same layout params keeps the layout's order and
        // sizing.
        ViewGroup parent = (ViewGroup) inflated.getParent();
        int index = parent.indexOfChild(inflated);
        parent.removeView(inflated);
        // Takes over the replaced view's id so lookups by R.id.webview find the preloaded
        // instance.
        preloadedWebView.setId(R.id.webview);
        parent.addView(preloadedWebView, index, inflated.getLayoutParams());
        return preloadedWebView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_general_webview;
    }

    @Override
    protected String getInitialUrl() {
        return MARKET_URL;
    }

    @Override
    protected String getLogTag() {
        return "MarketFragment";
    }
}
