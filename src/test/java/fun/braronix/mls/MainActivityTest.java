/*
 * Robolectric tests drive MainActivity, which has a two-page pager (0 is the market web page, 1
 * the files page) and a bottom bar. Each test starts from reset singletons, builds the activity,
 * and acts through clicks, intents, permission callbacks or the back dispatcher. The tests check
 * page switching and icon highlighting, a notification permission request throttled through a
 * stored timestamp, and the open_files_tab extra at start and on a new intent. They also check
 * that camera permission results are matched to their request code, and that back presses go
 * through the market's web history before the activity finishes.
 */
package fun.braronix.mls;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import fun.braronix.mls.activitys.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before every test so no singleton carries the Application of an earlier test.
     */
    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    private static int page(MainActivity activity) {
        return ((ViewPager2) activity.findViewById(R.id.view_pager)).getCurrentItem();
    }

    /**
     * Idles first so any posted selection change has run; exactly one of the two icons must be
     * selected, the files icon when files is true.
     */
    private static void assertHighlighted(MainActivity activity, boolean files) {
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(!files, activity.findViewById(R.id.nav_home_icon).isSelected());
        assertEquals(files, activity.findViewById(R.id.nav_files_icon).isSelected());
    }

    /**
     * The click goes to the container; idling lets the pager and listeners finish reacting before
     * the caller asserts.
     */
    private static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void startsOnTheMarketAndTheBottomBarSwitchesPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, page(activity));
        assertHighlighted(activity, false);
        assertEquals("https://portal.example", ((WebView) activity.findViewById(R.id.webview)).getUrl());

        tap(activity, R.id.nav_files_container);
        assertEquals(1, page(activity));
        assertHighlighted(activity, true);

        tap(activity, R.id.nav_home_container);
        assertEquals(0, page(activity));
        assertHighlighted(activity, false);
    }

    @Test
    public void filesTabAsksForNotificationsAtMostOnceADay() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        tap(activity, R.id.nav_files_container);
        // The first switch to files asks for POST_NOTIFICATIONS with request code 1002.
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, first.requestedPermissions);
        assertEquals(1002, first.requestCode);

        tap(activity, R.id.nav_home_container);
        tap(activity, R.id.nav_files_container);
        // Getting the same request object back shows that no new request was recorded on the
        // second visit.
        assertSame(first, shadow.getLastRequestedPermission());

        // Backdating the stored time by 25 hours (90,000,000 ms) puts it outside a one-day window,
        // so the next visit to files asks again.
        activity.getSharedPreferences("NotificationPermPrefs", Context.MODE_PRIVATE).edit()
                .putLong("last_request_time", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).apply();
        tap(activity, R.id.nav_home_container);
        tap(activity, R.id.nav_files_container);
        assertNotSame(first, shadow.getLastRequestedPermission());
    }

    @Test
    public void openFilesTabExtraShowsFilesAtStartAndOnNewIntent() {
        Intent openFiles = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_files_tab", true);
        // The Intent copy constructor gives each activity its own intent, so the two builds share
        // no extras object.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, new Intent(openFiles)).setup().get();
        assertEquals(1, page(started));
        assertHighlighted(started, true);

        // The controller is kept so a new intent can be delivered to the already running activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertHighlighted(controller.get(), false);
        controller.newIntent(new Intent(openFiles));
        assertEquals(1, page(controller.get()));
        assertHighlighted(controller.get(), true);
    }

    @Test
    public void marketCameraRequestIsAnsweredByTheCameraResultOnly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView market = activity.findViewById(R.id.webview);
        FakePermissionRequest request = new FakePermissionRequest();
        // The market's WebChromeClient answers a web permission request by asking the system for
        // the camera with request code 1001.
        shadowOf(market).getWebChromeClient().onPermissionRequest(request);
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // A result for code 1002 must leave the web request unanswered, so its granted field stays
        // null until the 1001 result arrives.
        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.POST_NOTIFICATIONS}, granted);
        assertNull(request.granted);
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, granted);
        assertTrue(request.granted);
    }

    @Test
    public void backOnTheMarketGoesThroughTheWebHistoryFirst() {
        ActivityController<MainActivity> recreated = Robolectric.buildActivity(MainActivity.class).setup();
        // as after process death: the pager restores its pages from the saved state
        recreated.recreate();
        for (MainActivity activity : new MainActivity[]{Robolectric.buildActivity(MainActivity.class).setup().get(), recreated.get()}) {
            WebView market = activity.findViewById(R.id.webview);
            // Two history entries let the web view go back one step.
            shadowOf(market).pushEntryToHistory("https://portal.example");
            shadowOf(market).pushEntryToHistory("https://portal.example/item/1");

            // The first back press is used by web history: goBack is called once and the activity
            // keeps running.
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertEquals(1, shadowOf(market).getGoBackInvocations());
            assertFalse(activity.isFinishing());

            // With no earlier entry left, the second press does not call goBack and instead
            // finishes the activity.
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertEquals(1, shadowOf(market).getGoBackInvocations());
            assertTrue(activity.isFinishing());

            // the system may only move the task to the back; when the user returns, the page's history comes first again
            shadowOf(market).pushEntryToHistory("https://portal.example/item/2");
            // After a new entry, back goes to web history again, so the goBack count rises to 2.
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertEquals(2, shadowOf(market).getGoBackInvocations());
        }
    }
}
