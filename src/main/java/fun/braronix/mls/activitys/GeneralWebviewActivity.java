/*
 * Shows one web page in a fragment. onCreate reads the "url" extra, falling back to a fixed
 * address, then builds the inner fragment, gives it the url and this activity, and places it in
 * the container. The back key, activity results and camera permission results are passed on to the
 * fragment or to CameraPermissionBridge. The fragment subclass gives General_WebView_class its
 * layout, start address and log tag. When it has an activity, it also creates a
 * DownloadManagerAdapter before the base web view setup runs.
 */
package fun.braronix.mls.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

import androidx.appcompat.app.AppCompatActivity;

import fun.braronix.mls.R;
import fun.braronix.mls.download_core.DownloadManagerAdapter;
import fun.braronix.mls.webview_core.CameraPermissionBridge;
import fun.braronix.mls.webview_core.General_WebView_class;

public class GeneralWebviewActivity extends AppCompatActivity {

    private GeneralWebViewFragment webViewFragment;
    private String url;

    public final int REQUEST_SELECT_FILE = 100;
    public final int FILECHOOSER_RESULTCODE = 2;
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> uploadMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_webview);
        
        Intent intent = getIntent();
        // A null intent or a missing extra selects the fallback. If the extra exists but holds
        // null, url stays null, and the fragment's getInitialUrl then returns its own default.
        if (intent != null && intent.hasExtra("url")) {
            url = intent.getStringExtra("url");
        } else {
            url = "https://portal.example";
        }
        
        webViewFragment = new GeneralWebViewFragment();
        // Both setters run before the transaction is committed, so the values are already set by
        // the time the fragment is attached.
        webViewFragment.setUrl(url);
        webViewFragment.setActivityContext(this);
        
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.webview_container, webViewFragment)
            .commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the fragment reports the back press as handled, the event stops here. Otherwise the
        // default key handling runs, as it does for every other key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webViewFragment != null) {
            if (webViewFragment.onBackPressed()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webViewFragment != null) {
            webViewFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CameraPermissionBridge.REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults array, as from a cancelled request, is passed on as a denial.
            CameraPermissionBridge.handlePermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    public static class GeneralWebViewFragment extends General_WebView_class {
        private String url;
        private AppCompatActivity activityContext;
        
        public void setUrl(String url) {
            this.url = url;
        }
        
        public void setActivityContext(AppCompatActivity activity) {
            this.activityContext = activity;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // If setActivityContext was never called, the attaching context is used instead, but
            // only when it is an AppCompatActivity; a value set explicitly is kept.
            if (activityContext == null && context instanceof AppCompatActivity) {
                activityContext = (AppCompatActivity) context;
            }
        }

        @Override
        protected int getLayoutId() {
            return R.layout.fragment_general_webview;
        }

        @Override
        protected String getInitialUrl() {
            return url != null ? url : "https://www.google.com";
        }

        @Override
        protected String getLogTag() {
            return "GeneralWebViewFragment";
        }

        @Override
        protected void setupWebView() {
            // The adapter is assigned before super.setupWebView() so the base setup can see it.
            // Without an activity, the inherited field is left as it was.
            if (activityContext != null) {
                downloadManagerAdapter = new DownloadManagerAdapter(activityContext);
            }
            super.setupWebView();
        }
    }
}
