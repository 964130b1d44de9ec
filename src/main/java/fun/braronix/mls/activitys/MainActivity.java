/*
 * Runs the main screen: two pages in a ViewPager2, a market list and a download list, switched
 * only by a custom bottom navigation, with page and navigation selection kept in step both ways.
 * Whenever the files page is reached, by a tap, a page change or an intent flagged by
 * DownloadService, notification permission is requested, but at most once per 24 hours, with the
 * time stored in SharedPreferences. Back presses go to the visible fragment first, and anything it
 * declines goes to the system. Activity results go to the visible fragment if it is a
 * General_WebView_class, and camera permission results go to CameraPermissionBridge.
 */
package fun.braronix.mls.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import fun.braronix.mls.CustomBottomNavigation;
import fun.braronix.mls.R;
import fun.braronix.mls.download_core.DownloadListFragment;
import fun.braronix.mls.download_core.DownloadManagerAdapter;
import fun.braronix.mls.download_core.DownloadService;
import fun.braronix.mls.main_fragment.MarketFragment;
import fun.braronix.mls.notify_core.NotificationManagerHelper;
import fun.braronix.mls.webview_core.CameraPermissionBridge;
import fun.braronix.mls.webview_core.General_WebView_class;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private CustomBottomNavigation bottomNavigation;
    private ViewPager2 viewPager;
    private MainFragmentAdapter adapter;
    private OnBackPressedCallback onBackPressedCallback;
    /**
     * Set in onCreate, so it refers to the most recently created instance, and it is returned by
     * getMainActivity.
     */
    public static Activity activity;

    // 通知权限申请相关
    private static final long NOTIFY_REQUEST_INTERVAL_MS = 24 * 60 * 60 * 1000L; // 1天毫秒
    /**
     * The preferences file and key hold the wall-clock time in milliseconds of the last
     * notification request.
     */
    private static final String NOTIFY_PERM_PREFS = "NotificationPermPrefs";
    private static final String KEY_LAST_NOTIFY_REQUEST_TIME = "last_request_time";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        // Only constructed with this activity; no reference is kept.
        new DownloadManagerAdapter(this);
        
        // 预加载市场数据
        MarketFragment.preloadMarket();
        
        // 初始化ViewPager和Adapter
        viewPager = findViewById(R.id.view_pager);
        adapter = new MainFragmentAdapter(this);
        viewPager.setAdapter(adapter);
        // With two fragments the limit is 2 - 1 = 1, so the page not on screen is also kept
        // created.
        viewPager.setOffscreenPageLimit(adapter.getItemCount() - 1);
        // Swiping is off, so the page changes only through the navigation or through code here.
        viewPager.setUserInputEnabled(false);

        // 使用自定义底部导航视图
        bottomNavigation = findViewById(R.id.custom_bottom_navigation);
        // Item ids other than the two tabs are ignored.
        bottomNavigation.setOnNavigationItemSelectedListener(itemId -> {
            if (itemId == R.id.nav_home) {
                viewPager.setCurrentItem(0);
            } else if (itemId == R.id.nav_files) {
                // Selecting page 1 also fires onPageSelected(1), which runs the same permission
                // check. Either the stored timestamp or an existing grant makes the second call
                // return early, so at most one request results.
                viewPager.setCurrentItem(1);
                // 切换到文件Tab时申请通知权限
                requestNotificationPermissionIfNeeded();
            }
        });

        // 同步ViewPager页面与导航选中状态
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                switch (position) {
                    case 0:
                        bottomNavigation.selectItem(R.id.nav_home);
                        break;
                    case 1:
                        bottomNavigation.selectItem(R.id.nav_files);
                        // ViewPager切换到文件Tab时也申请通知权限
                        requestNotificationPermissionIfNeeded();
                        break;
                }
            }
        });

        // 设置返回键处理
        setupOnBackPressedCallback();

        // 处理传入的 Intent 参数
        handleOpenFilesTabIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent() returns the newest one.
        setIntent(intent);
        handleOpenFilesTabIntent(intent);
    }

    private void handleOpenFilesTabIntent(Intent intent) {
        // The flag defaults to false, so intents without it leave the current tab alone.
        if (intent != null && intent.getBooleanExtra(DownloadService.EXTRA_OPEN_FILES_TAB, false)) {
            // 移除 extra，避免重复触发
            intent.removeExtra(DownloadService.EXTRA_OPEN_FILES_TAB);
            switchToTab(1, R.id.nav_files);
        }
    }

    private void switchToTab(int index, int navItemId) {
        if (viewPager != null) {
            // The page change also triggers onPageSelected, which selects the navigation item and
            // may request the notification permission. The later selectItem repeats the selection
            // so it happens even when the page was already current.
            viewPager.setCurrentItem(index, false); // 禁用切换动画
            if (bottomNavigation != null) {
                bottomNavigation.selectItem(navItemId);
            }
        }
    }

    private void setupOnBackPressedCallback() {
        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // 获取当前可见的Fragment
                int currentPosition = viewPager.getCurrentItem();
                // getFragment returns the instance actually on screen, including after recreation.
                Fragment currentFragment = adapter.getFragment(currentPosition);

                boolean passToSystem = false;
                // 给当前Fragment优先处理返回事件的机会
                if (currentFragment instanceof MarketFragment) {
                    // A false return means the fragment declined the press, which then goes to
                    // the system.
                    passToSystem = !((MarketFragment) currentFragment).onBackPressed();
                } else if (currentFragment instanceof DownloadListFragment) {
                    passToSystem = !((DownloadListFragment) currentFragment).onBackPressed();
                } else {
                    // Any fragment type without its own back handling goes straight to the system.
                    passToSystem = true;
                }
                if (passToSystem) {
                    // Disabled first, otherwise the re-dispatch would come back to this callback
                    // instead of the default handling. Enabled again afterwards, since the system
                    // may only move the task to the back and the user can return.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }

        };
        // Registered with this activity as lifecycle owner, so the callback is only active while
        // the activity is at least started.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 将结果传递给当前正在显示的Fragment
        Fragment currentFragment = adapter.getFragment(viewPager.getCurrentItem());
        if (currentFragment instanceof General_WebView_class) {
            ((General_WebView_class) currentFragment).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NotificationManagerHelper.REQUEST_NOTIFICATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "通知权限已授予");
            } else {
                Log.d(TAG, "通知权限被拒绝");
            }
        } else if (requestCode == CameraPermissionBridge.REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults array, as from a cancelled request, counts as denied.
            CameraPermissionBridge.handlePermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Moves to the other page without animation, then after 50 ms returns to the saved page,
        // so the visible page is selected afresh. For example, from page 1 it goes to page 0 and
        // then back to 1, which also runs the files-page permission check.
        if (viewPager != null) {
            // 保存当前页面位置
            final int currentPosition = viewPager.getCurrentItem();
            
            // 找到一个非当前页面并切换过去
            if (currentPosition == 0) {
                viewPager.setCurrentItem(1, false);
            } else {
                viewPager.setCurrentItem(0, false);
            }
            
            // 延时后切回之前的页面
            viewPager.postDelayed(() -> {
                viewPager.setCurrentItem(currentPosition, false);
            }, 50);
        }
    }

    /**
     * Returns null until some instance has run onCreate.
     */
    public static Activity getMainActivity() {
        return activity;
    }

    /**
     * 统一通知权限申请逻辑：未授权且24h内未申请过才申请
     */
    private void requestNotificationPermissionIfNeeded() {
        NotificationManagerHelper helper = NotificationManagerHelper.getInstance(this);
        // When permission is already granted, nothing is written, so the 24-hour window never
        // starts.
        if (helper.hasNotificationPermission()) return;
        SharedPreferences prefs = getSharedPreferences(NOTIFY_PERM_PREFS, MODE_PRIVATE);
        // A default of 0 means the first check always passes, since now - 0 is far above
        // 86,400,000 ms.
        long lastRequest = prefs.getLong(KEY_LAST_NOTIFY_REQUEST_TIME, 0);
        long now = System.currentTimeMillis();
        // For example, with the last request at T, a check at T + 23 h is skipped and one at T +
        // 25 h goes ahead. If the system clock moves back before T, the difference is negative,
        // and requests stay skipped until the clock passes T + 24 h.
        if (now - lastRequest < NOTIFY_REQUEST_INTERVAL_MS) {
            // 24h内不再提示
            Log.d(TAG, "通知权限一天内已申请过，本次跳过");
            return;
        }
        // The time is stored before the request and whatever the user answers, so a denial also
        // blocks any new request for 24 hours.
        prefs.edit().putLong(KEY_LAST_NOTIFY_REQUEST_TIME, now).apply();
        helper.requestNotificationPermission(this);
    }

    /**
     * 管理主界面Fragment的适配器
     */
    private static class MainFragmentAdapter extends FragmentStateAdapter {
        /**
         * Both fragments are created once in the constructor, with the market at position 0 and
         * the download list at position 1.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final FragmentManager fragmentManager;

        public MainFragmentAdapter(@NonNull MainActivity activity) {
            super(activity);
            // Kept so getFragment can look up the fragments that ViewPager2 has restored by tag.
            fragmentManager = activity.getSupportFragmentManager();
            fragments.add(new MarketFragment());
            fragments.add(new DownloadListFragment());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returns the ready-made instance instead of creating a new one.
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }

        public Fragment getFragment(int position) {
            // 重建后 ViewPager2 从保存的状态恢复页面（标签 "f" + itemId），列表里的新实例并未显示
            Fragment shown = fragmentManager.findFragmentByTag("f" + getItemId(position));
            // With the default item ids, position 1 looks up the tag "f1". If no fragment has that
            // tag, the instance created in the constructor is returned.
            return shown != null ? shown : fragments.get(position);
        }
    }
}
