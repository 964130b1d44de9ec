/*
 * Tests GeneralWebviewActivity under Robolectric. setUp launches it with a url extra and keeps its
 * WebView. Each test then takes the WebViewClient or WebChromeClient from the shadow WebView,
 * calls it as the browser engine would, and checks what the activity starts, shows or hands back.
 * The tests cover link routing, the file chooser, the camera permission, page progress,
 * pull-to-refresh and the back key. Shadow package-manager entries built by app make chosen
 * intents resolve to an installed app.
 */
package fun.braronix.mls;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fun.braronix.mls.activitys.GeneralWebviewActivity;
import fun.braronix.mls.webview_core.SmartSwipeRefreshLayout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeneralWebviewActivityTest {

    private GeneralWebviewActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // Resets singletons before the activity is built, so nothing from an earlier test carries
        // over.
        TestSupport.resetSingletons();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeneralWebviewActivity.class)
                .putExtra("url", "https://portal.example/help");
        activity = Robolectric.buildActivity(GeneralWebviewActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webview);
    }

    /**
     * Builds a ResolveInfo for a package whose activity is the package name plus .Main, with a
     * label; once registered with the shadow PackageManager, it makes matching intents resolvable.
     */
    private static ResolveInfo app(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.nonLocalizedLabel = label;
        return info;
    }

    @Test
    public void loadsTheUrlExtraOrTheDefault() {
        assertEquals("https://portal.example/help", webView.getUrl());
        GeneralWebviewActivity plain = Robolectric.buildActivity(GeneralWebviewActivity.class).setup().get();
        assertEquals("https://portal.example", ((WebView) plain.findViewById(R.id.webview)).getUrl());
    }

    @Test
    public void linksGoToTheBrowserThePageOrAnApp() {
        // The client is called directly; true means the activity handled the URL itself and the
        // WebView must not load it.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A taobao.com address goes to an outside activity, with the same URI as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://item.taobao.com/1"));
        assertEquals(Uri.parse("https://item.taobao.com/1"), shadowOf(activity).getNextStartedActivity().getData());

        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/next"));
        // nottaobao.com only ends in the same letters, so it is not treated as that domain and
        // stays in the page, like portal.example.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://nottaobao.com/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // From here on, startActivity fails when no activity resolves the intent, as it would on a
        // device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent weixin = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://dl/chat"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(weixin, app("com.tencent.mm", "微信"));
        // The weixin link resolves to the registered app, so that app is started with the link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://dl/chat"));
        assertEquals(Uri.parse("weixin://dl/chat"), shadowOf(activity).getNextStartedActivity().getData());

        // No app handles alipays, so nothing starts and a toast asks the user to install one, yet
        // the URL is still reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("请先安装对应的应用", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Parameters for opening a single file without capture; createIntent returns null, so the
     * activity has to build its own picking intent.
     */
    private static WebChromeClient.FileChooserParams anyFile() {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{""};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    @Test
    public void fileChooserResultReachesThePageAndCancelGivesNull() {
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(getContent, app("com.example.files", "Files"));
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        Uri picked = Uri.parse("content://com.example.files/doc/1");

        // answers::add acts as the page's callback; each call records the Uri array, or null, that
        // the page received.
        assertTrue(chrome.onShowFileChooser(webView, answers::add, anyFile()));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.example.files", request.getComponent().getPackageName());
        // receiveResult delivers the picked document as if the picker had returned it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        chrome.onShowFileChooser(webView, answers::add, anyFile());
        // A cancelled pick still answers the page, with null, which WebView needs before it can
        // open another chooser.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void cameraRequestIsGrantedAtOnceOrAfterThePermissionResult() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // only the page keeps its request while the system dialog is open, and memory is collected meanwhile
        List<String> answers = new ArrayList<>();
        // Without the camera permission, the request is held and the system permission dialog is
        // requested with code 1001.
        chrome.onPermissionRequest(new FakePermissionRequest() {
            @Override
            public void grant(String[] resources) {
                answers.add("granted");
            }
        });
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Loops until a fresh, weakly referenced object is collected, which proves a garbage
        // collection ran while the request was pending.
        WeakReference<Object> collected = new WeakReference<>(new Object());
        while (collected.get() != null) {
            System.gc();
        }
        assertTrue(answers.isEmpty());
        // Delivering the result for code 1001 with CAMERA granted grants the held request exactly
        // once.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Collections.singletonList("granted"), answers);

        // With CAMERA already held, a new request is granted at once, without the system dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FakePermissionRequest again = new FakePermissionRequest();
        chrome.onPermissionRequest(again);
        assertTrue(again.granted);
    }

    @Test
    public void pageLoadShowsProgressInjectsTheBlobHookAndPullReloadsOnlyAtTheTop() {
        // The page gets a JavaScript object named AndroidBlobDownload.
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBlobDownload"));
        ProgressBar progress = activity.findViewById(R.id.progress_bar);
        // Progress below 100 shows the bar with that value; 100 hides it.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        SmartSwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // onPageFinished must both inject script that calls AndroidBlobDownload.saveBase64 and
        // stop a pull refresh already in progress.
        swipe.setRefreshing(true);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://portal.example/help");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("AndroidBlobDownload.saveBase64"));
        assertFalse(swipe.isRefreshing());

        // At scroll 0 the child cannot scroll up, so a pull may start a refresh; after scrolling
        // 300 px it can, so the pull scrolls the page instead.
        assertFalse(swipe.canChildScrollUp());
        webView.scrollTo(0, 300);
        assertTrue(swipe.canChildScrollUp());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The listener read through reflection from SwipeRefreshLayout's private mListener field
        // reloads the WebView exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backGoesThroughTheWebHistory() {
        // Two history entries make a back step possible.
        shadowOf(webView).pushEntryToHistory("https://portal.example/help");
        shadowOf(webView).pushEntryToHistory("https://portal.example/help/2");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The back key is consumed and becomes one WebView goBack instead of closing the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }
}
