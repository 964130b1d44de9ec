/*
 * Opens another app for a URL whose scheme is registered in supportedApps, a map from lowercase
 * scheme to a package and an optional activity. The constructor fills the map with defaults, and
 * addSupportedApp and removeSupportedApp edit it. launchThirdPartyApp parses the scheme, builds a
 * launch intent for the mapped package and then prefers viewing the URL itself. Two QQ schemes
 * take a path that falls back to a store page. Failures show a Toast and return false.
 */
package fun.braronix.mls.webview_core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * 第三方应用拉起工具类
 * 支持常见的支付协议和社交分享协议，可扩展
 */
public class ThirdPartyAppLauncher {
    
    /**
     * Every start adds FLAG_ACTIVITY_NEW_TASK, so a non-activity context also works here.
     */
    private final Context context;
    private final Map<String, AppInfo> supportedApps;
    
    public ThirdPartyAppLauncher(Context context) {
        this.context = context;
        this.supportedApps = new HashMap<>();
        initializeDefaultApps();
    }
    
    /**
     * 初始化默认支持的应用
     */
    private void initializeDefaultApps() {
        // QQ协议
        addSupportedApp("mqqwpa", "com.tencent.mobileqq", null);
        addSupportedApp("wtloginmqq", "com.tencent.mobileqq", null);
        addSupportedApp("mqq", "com.tencent.mobileqq", null);
        
        // 微信协议
        addSupportedApp("weixin", "com.tencent.mm", null);
        
        // 支付相关
        addSupportedApp("alipays", "com.eg.android.AlipayGphone", null);
        
        // 其他常见应用
        addSupportedApp("bilibili", "tv.danmaku.bili", null);
        addSupportedApp("baiduyun", "com.baidu.netdisk", null);
    }
    
    /**
     * 添加支持的应用
     * @param scheme URL协议头
     * @param packageName 应用包名
     * @param className 自定义Activity类名（可为null）
     */
    public void addSupportedApp(String scheme, String packageName, String className) {
        // Keys are lowercased to match parseScheme, so "WEIXIN" and "weixin" are the same entry.
        // Registering an existing scheme replaces its entry, and scheme must not be null.
        supportedApps.put(scheme.toLowerCase(), new AppInfo(packageName, className));
    }
    
    /**
     * 移除支持的应用
     */
    public void removeSupportedApp(String scheme) {
        supportedApps.remove(scheme.toLowerCase());
    }
    
    /**
     * 检查协议是否被支持
     */
    public boolean isSchemeSupported(String scheme) {
        return supportedApps.containsKey(scheme.toLowerCase());
    }
    
    /**
     * 获取支持的应用数量
     */
    public int getSupportedAppCount() {
        return supportedApps.size();
    }
    
    /**
     * 尝试打开第三方应用（支持不兼容时的容错处理）
     * @param url 应用协议URL
     * @return 是否成功打开了应用
     */
    public boolean launchThirdPartyApp(String url) {
        if (url == null || url.isEmpty()) return false;

        String scheme = parseScheme(url);
        if (scheme == null || scheme.isEmpty()) return false;

        if (!isSchemeSupported(scheme)) return false;

        AppInfo appInfo = supportedApps.get(scheme);
        
        try {
            // 第一步：构造启动应用的 Intent
            Intent intent = null;
            
            // The default entries all pass null and use the package's launch intent, which is null
            // when the package is missing or has no launcher activity.
            if (appInfo.className != null && !appInfo.className.isEmpty()) {
                // 使用自定义Activity
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(appInfo.packageName, appInfo.className);
            } else {
                // 使用默认启动Activity
                intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
            }

            // 第二步：尝试使用原 URL 启动（有些应用支持深链接）
            if (url.toLowerCase().startsWith(scheme + "://")) {
                // 某些应用对特定 URL 不兼容，需要特殊处理
                if (scheme.equals("wtloginmqq") || scheme.equals("mqq")) {
                    // QQ协议容错处理
                    try {
                        // Only mqq and wtloginmqq come here; mqqwpa takes the general branch
                        // below.
                        Intent mqqIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mqqIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mqqIntent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // 深链接不兼容时，尝试使用应用商店或提示安装
                        try {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            // When nothing handles the QQ link, the store listing opens and true
                            // is returned even though QQ itself did not start.
                            marketIntent.setData(Uri.parse("market://details?id=com.tencent.mobileqq"));
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(marketIntent);
                            return true;
                        } catch (ActivityNotFoundException ex) {
                            // 都不行，显示提示后继续尝试默认启动 Intent
                            Toast.makeText(context, "未找到腾讯QQ应用，请先安装", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // 其他应用，尝试用原URL打开
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
            }

            // 第三步：执行启动
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
            
            // Reached when no intent was built, for example when the package has no launch intent.
            return false;
            
        } catch (ActivityNotFoundException e) {
            // 应用未安装或无法处理
            Toast.makeText(context, "请先安装对应的应用", Toast.LENGTH_SHORT).show();
            return false;
        } catch (Exception e) {
            // 其他错误
            Toast.makeText(context, "启动应用失败", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
    
    /**
     * 检查URL是否是支付相关的方案
     */
    public boolean isPaymentScheme(String url) {
        if (url == null || url.isEmpty()) return false;
        String scheme = parseScheme(url);
        if (scheme == null) return false;
        
        // 支付相关的schemes
        String[] paymentSchemes = {"weixin", "alipays", "alipay"};
        // The comparison ignores case and uses this fixed list, not supportedApps.
        for (String payScheme : paymentSchemes) {
            if (payScheme.equalsIgnoreCase(scheme)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 检查应用是否已安装
     */
    public boolean isAppInstalled(String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    /**
     * 从URL中解析scheme协议头
     */
    private String parseScheme(String url) {
        if (url == null || !url.contains("://")) return null;
        int idx = url.indexOf("://");
        return url.substring(0, idx).toLowerCase();
    }
    
    /**
     * 应用信息类
     */
    private static class AppInfo {
        final String packageName;
        final String className;
        
        AppInfo(String packageName, String className) {
            this.packageName = packageName;
            this.className = className;
        }
    }
}
