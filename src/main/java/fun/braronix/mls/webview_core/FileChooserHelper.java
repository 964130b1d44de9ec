/*
 * Answers a WebView file-chooser request in four steps. It picks a MIME type and dialog title from
 * the page's accept types, asks PackageManager which activities handle ACTION_GET_CONTENT for that
 * type, drops those whose label matches BLOCK_KEYWORDS, and sorts the rest by getSortPriority. A
 * single remaining app is started directly; otherwise an AlertDialog lists the apps and starts the
 * tapped one. Both public overloads run the same steps and differ only in whether a Fragment or an
 * AppCompatActivity starts the picker and so receives the result for requestCode. On cancel or
 * launch failure they answer filePathCallback with null and run dialogDismissCallback; after a
 * successful launch neither is called here.
 */
package fun.braronix.mls.webview_core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 文件选择器助手。
 * <p>
 * 处理 WebView 的 file chooser 请求：查询系统能处理 {@code Intent.ACTION_GET_CONTENT} 的应用，
 * 只有 1 个时直接启动，否则弹出 AlertDialog 列表让用户挑。
 * <p>
 * 关键词过滤掉录音 / 联系人 / 曲目 / 时钟 / 天气等明显不会被当作文件选择器的应用
 * （全部被过滤时保留原列表），并按名称把「文件」/「files」/「文件管理」等应用排在前面，
 * 其后依次是视频类、相册 / 图库类应用。
 */
public class FileChooserHelper {

    /** 命中这些关键词的应用大概率不会被当成「文件选择器」用，直接过滤 */
    private static final String[] BLOCK_KEYWORDS = {
            "录音", "record",
            "联系人", "contact",
            "曲目", "音乐", "music",
            "蓝牙", "bluetooth",
            "邮件", "email", "mail",
            "信息", "message",
            "时钟", "clock",
            "日历", "calendar",
            "计算器", "calculator",
            "地图", "map",
            "天气", "weather",
            "设置", "setting",
            "电话", "phone", "拨号", "dial",
            "短信", "sms",
            "扫描", "scan",
            "翻译", "translate",
            "词典", "dictionary",
            "便签", "note", "备忘", "memo",
            "日历", "schedule",
            "健康", "health",
            "运动", "sport",
            "浏览器", "browser",
            "安全访问", "选择pdf", "pdf",
    };

    /**
     * 按命中关键词把应用分到不同优先级，数字越小排在越前面。
     * 匹配命中即返回，下面的不再判定。
     */
    private static int getSortPriority(String label) {
        // Labels arrive lowercased from queryFilteredApps, so the English names here are
        // lowercase. Only exact matches get rank 0: "files go" ranks 0, but "files by x" only
        // contains "file" and ranks 2.
        if (label.equals("文件") || label.equals("files") || label.equals("files go")
                || label.equals("我的文件") || label.equals("my files")) {
            return 0;
        }
        if (label.contains("文件管理") || label.contains("file manager")
                || label.contains("filemanager") || label.contains("文件浏览器")
                || label.contains("文件探索") || label.contains("explorer")) {
            return 1;
        }
        // Checked after the file-manager terms, so "文件管理器" ranks 1 while "云存储" or "file transfer"
        // ranks 2.
        if (label.contains("文件") || label.contains("file")
                || label.contains("存储") || label.contains("storage")) {
            return 2;
        }
        // Order decides mixed labels: "video gallery" hits video first and ranks 3, not 4.
        if (label.contains("视频") || label.contains("video")) {
            return 3;
        }
        if (label.contains("相册") || label.contains("图库") || label.contains("照片")
                || label.contains("gallery") || label.contains("photo")
                || label.contains("album") || label.contains("图像") || label.contains("picture")
                || label.contains("image")) {
            return 4;
        }
        // Any label matching none of the terms above ranks 5.
        return 5;
    }

    /**
     * 根据 FileChooserParams.getAcceptTypes 解析 MIME 与标题。
     */
    private static String[] resolveMimeTypeAndTitle(WebChromeClient.FileChooserParams fileChooserParams) {
        String[] acceptTypes = fileChooserParams.getAcceptTypes();

        boolean hasImage = false;
        boolean hasVideo = false;
        String mimeType;
        String title;

        if (acceptTypes != null && acceptTypes.length > 0) {
            for (String type : acceptTypes) {
                if (type == null || type.isEmpty()) continue;
                if (type.toLowerCase().contains("image")) hasImage = true;
                if (type.toLowerCase().contains("video")) hasVideo = true;
            }
        }

        if (hasImage && !hasVideo) {
            mimeType = "image/*";
            title = "选择图片";
        } else if (hasVideo && !hasImage) {
            mimeType = "video/*";
            title = "选择视频";
        } else {
            mimeType = "*/*";
            title = "选择文件";
        }

        // Callers read index 0 as the MIME type and index 1 as the dialog title.
        return new String[]{mimeType, title};
    }

    /**
     * 查询并过滤出可处理文件选择的应用列表，按命中关键词优先级排序。
     */
    private static List<ResolveInfo> queryFilteredApps(Activity activity, String mimeType) {
        PackageManager pm = activity.getPackageManager();
        Intent query = new Intent(Intent.ACTION_GET_CONTENT);
        query.setType(mimeType);
        List<ResolveInfo> results = pm.queryIntentActivities(query, 0);

        List<ResolveInfo> filtered = new ArrayList<>();
        for (ResolveInfo info : results) {
            // The label is lowercased once, so the block check and getSortPriority both compare
            // against lowercase terms.
            String label = info.loadLabel(pm).toString().toLowerCase();
            boolean blocked = false;
            for (String b : BLOCK_KEYWORDS) {
                // A substring hit is enough: "Voice Recorder" becomes "voice recorder", contains
                // "record" and is dropped.
                if (label.contains(b.toLowerCase())) {
                    blocked = true;
                    break;
                }
            }
            if (!blocked) filtered.add(info);
        }

        // If every app was blocked, the unfiltered list is used so the user still gets a choice.
        if (filtered.isEmpty()) {
            filtered = results;
        }

        // Collections.sort is stable, so apps of equal rank keep PackageManager's order. Ranks lie
        // between 0 and 5, so the subtraction cannot overflow; for example "文件" (0) sorts before
        // "相册" (4).
        Collections.sort(filtered, (a, b) -> {
            String la = a.loadLabel(pm).toString().toLowerCase();
            String lb = b.loadLabel(pm).toString().toLowerCase();
            return getSortPriority(la) - getSortPriority(lb);
        });

        return filtered;
    }

    /**
     * 构造给定应用对应的文件选择 Intent。
     */
    private static Intent buildAppIntent(String mimeType, ResolveInfo info, boolean multiple) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType(mimeType);
        // Naming the component sends the intent straight to the chosen app instead of to the
        // system chooser.
        i.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        if (multiple) {
            // Set only for MODE_OPEN_MULTIPLE; the target app decides whether to honour it.
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        return i;
    }

    /**
     * 弹出文件选择器（使用 {@link Fragment#startActivityForResult}）。
     * <p>
     * 只有 1 个满足条件的应用时直接启动，否则用 AlertDialog 列表让用户挑；
     * 用户取消 / 无法打开文件选择器时，回调 null 并执行 dialogDismissCallback。
     *
     * @return true 已启动文件选择或已弹出选择列表；false 未弹出（Activity 为空或启动失败）
     */
    public static boolean showFileChooser(Fragment fragment,
                                          ValueCallback<Uri[]> filePathCallback,
                                          WebChromeClient.FileChooserParams fileChooserParams,
                                          int requestCode,
                                          Runnable dialogDismissCallback) {
        Activity activity = fragment.getActivity();
        // Returns false without answering filePathCallback, which leaves that to the caller.
        if (activity == null) {
            return false;
        }

        String[] resolved = resolveMimeTypeAndTitle(fileChooserParams);
        String mimeType = resolved[0];
        String title = resolved[1];

        boolean multiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        List<ResolveInfo> items = queryFilteredApps(activity, mimeType);

        // Any other count, zero included, takes the dialog path below.
        if (items.size() == 1) {
            Intent chosen = buildAppIntent(mimeType, items.get(0), multiple);
            try {
                // The result comes back to this fragment's onActivityResult under requestCode.
                fragment.startActivityForResult(chosen, requestCode);
                return true;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "无法打开文件选择器", Toast.LENGTH_LONG).show();
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                if (dialogDismissCallback != null) {
                    dialogDismissCallback.run();
                }
                return false;
            }
        }

        PackageManager pm = activity.getPackageManager();
        CharSequence[] labels = new CharSequence[items.size()];
        Intent[] intents = new Intent[items.size()];
        // labels and intents share index order, so the dialog's which value picks the intent for
        // the tapped label.
        for (int i = 0; i < items.size(); i++) {
            ResolveInfo info = items.get(i);
            labels[i] = info.loadLabel(pm).toString();
            intents[i] = buildAppIntent(mimeType, info, multiple);
        }

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(labels, (dialog, which) -> {
                    try {
                        fragment.startActivityForResult(intents[which], requestCode);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, "无法打开文件选择器", Toast.LENGTH_LONG).show();
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(null);
                        }
                        if (dialogDismissCallback != null) {
                            dialogDismissCallback.run();
                        }
                    }
                })
                .setOnCancelListener(dialog -> {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                    }
                    if (dialogDismissCallback != null) {
                        dialogDismissCallback.run();
                    }
                })
                .show();

        // True here only means the dialog was shown; the launch and any failure happen later in
        // the click handler.
        return true;
    }

    /**
     * 重载：用于 AppCompatActivity 侧调用（启动跳转）。
     */
    public static boolean showFileChooser(AppCompatActivity activity,
                                          ValueCallback<Uri[]> filePathCallback,
                                          WebChromeClient.FileChooserParams fileChooserParams,
                                          int requestCode,
                                          Runnable dialogDismissCallback) {
        // Runs the same flow as the Fragment overload, but the activity starts the picker and gets
        // the result in its own onActivityResult.
        if (activity == null) {
            return false;
        }

        String[] resolved = resolveMimeTypeAndTitle(fileChooserParams);
        String mimeType = resolved[0];
        String title = resolved[1];

        boolean multiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        List<ResolveInfo> items = queryFilteredApps(activity, mimeType);

        if (items.size() == 1) {
            Intent chosen = buildAppIntent(mimeType, items.get(0), multiple);
            try {
                activity.startActivityForResult(chosen, requestCode);
                return true;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "无法打开文件选择器", Toast.LENGTH_LONG).show();
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                if (dialogDismissCallback != null) {
                    dialogDismissCallback.run();
                }
                return false;
            }
        }

        PackageManager pm = activity.getPackageManager();
        CharSequence[] labels = new CharSequence[items.size()];
        Intent[] intents = new Intent[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ResolveInfo info = items.get(i);
            labels[i] = info.loadLabel(pm).toString();
            intents[i] = buildAppIntent(mimeType, info, multiple);
        }

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(labels, (dialog, which) -> {
                    try {
                        activity.startActivityForResult(intents[which], requestCode);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, "无法打开文件选择器", Toast.LENGTH_LONG).show();
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(null);
                        }
                        if (dialogDismissCallback != null) {
                            dialogDismissCallback.run();
                        }
                    }
                })
                .setOnCancelListener(dialog -> {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                    }
                    if (dialogDismissCallback != null) {
                        dialogDismissCallback.run();
                    }
                })
                .show();

        return true;
    }
}
