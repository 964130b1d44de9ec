/*
 * Lists downloaded files and running downloads in a RecyclerView, with search, sorting, open and
 * share, single and multi-select delete, and download cancel actions. onCreateView binds the views
 * and the toolbar. onViewCreated then creates a DownloadManagerAdapter, builds both item lists and
 * the list adapter, registers the download update listener and scans the download folders from
 * disk. Two lists share the state: originalDownloadList holds every known item and downloadList
 * holds what the screen shows after a search filter or sort, so each add or remove is applied to
 * both. The lists are created in setupRecyclerView, so it must run before loadFiles and before the
 * listener can fire.
 */
package fun.braronix.mls.download_core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fun.braronix.mls.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadListFragment extends Fragment {

    private Toolbar toolbar;
    private View emptyState;
    private RecyclerView recyclerView;
    private DownloadListAdapter adapter;
    /**
     * The rows on screen: the current search result in the current sort order. filterFiles,
     * sortFiles and the delete paths change it in place, so the list object handed to the adapter
     * stays the same.
     */
    private List<DownloadManager.DownloadItem> downloadList;
    /**
     * The full set of items, with no search filter and no sort applied. filterFiles rebuilds
     * downloadList from it, so any item removed only from downloadList would come back on the next
     * search.
     */
    private List<DownloadManager.DownloadItem> originalDownloadList;
    private SearchView searchView;
    private int currentSortMode = 0; // 0: 默认顺序, 1: 按名称, 2: 按时间, 3: 按大小
    
    /**
     * Stays null if there is no Context in onViewCreated. In that case no update listener is
     * registered and every cancel action here does nothing.
     */
    private DownloadManagerAdapter downloadManagerAdapter;
    
    private TextView tvTitleNormal, tvMultiTitle;
    private TextView tvSelectAll, tvMultiAction;
    private TextView tvSavePath;
    private TextView tvOpenFolder;
    private LinearLayout layoutMultiActions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initViews must run before setupToolbar, because setupToolbar hands the toolbar field to
        // the activity and that field is only set by initViews.
        View view = inflater.inflate(R.layout.fragment_download_list, container, false);
        initViews(view);
        setupToolbar();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // 初始化DownloadManagerAdapter
        if (getContext() != null) {
            // Created before setupRecyclerView and setupDownloadManager, because the row click
            // callbacks and the listener registration both read this field.
            downloadManagerAdapter = new DownloadManagerAdapter(getContext());
        }
        
        // Creates both lists and the list adapter. loadFiles and the download callbacks write to
        // those lists, so this call must come first.
        setupRecyclerView();
        // 设置下载更新监听器
        setupDownloadManager();
        // Fills both lists from disk. The next call then shows or hides the empty placeholder to
        // match the result.
        loadFiles();
        updateEmptyState();
    }

    private void initViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        emptyState = view.findViewById(R.id.empty_state);
        recyclerView = view.findViewById(R.id.download_recycler_view);

        // 底部栏与多选栏
        tvTitleNormal = view.findViewById(R.id.tv_title_normal);
        tvMultiTitle = view.findViewById(R.id.tv_multi_title);
        layoutMultiActions = view.findViewById(R.id.layout_multi_actions);
        tvSelectAll = view.findViewById(R.id.tv_select_all);
        tvMultiAction = view.findViewById(R.id.tv_multi_action);

        // updateSavePathText needs tvSavePath, so the save path text can only be set after this
        // lookup.
        tvSavePath = view.findViewById(R.id.tv_save_path);
        tvOpenFolder = view.findViewById(R.id.tv_open_folder);

        // 更新保存路径文字
        updateSavePathText();

        // Opens the system downloads screen. If no app handles that, a hint toast is shown
        // instead.
        tvOpenFolder.setOnClickListener(v -> openDownloadFolder());

        // The adapter can still be null here, because the list is built in onViewCreated after
        // these click listeners are set.
        tvSelectAll.setOnClickListener(v -> {
            if (adapter != null) adapter.toggleSelectAll();
        });

        tvMultiAction.setOnClickListener(v -> {
            // Taps with no selected rows are ignored, so the action dialog only opens for at least
            // one selected file.
            if (adapter != null && adapter.getSelectedCount() > 0) {
                showMultiActionDialog();
            }
        });
    }

    /**
     * Writes the save location into tvSavePath. It shows a fixed fallback text when
     * DownloadPathResolver reports the public folder cannot be written, and a shortened root path
     * when it can.
     */
    private void updateSavePathText() {
        if (tvSavePath == null) return;
        // When the public folder cannot be written, no single path is shown, because
        // loadDownloadedFiles also scans the app's own save folder in this case.
        if (!DownloadPathResolver.canWritePublicDir()) {
            tvSavePath.setText("保存位置：浏览器下载目录 / 应用内导出文件");
            return;
        }
        String root = DownloadPathResolver.getRootDir().getAbsolutePath();
        // 只显示从 Download 开始的路径
        int idx = root.indexOf(Environment.DIRECTORY_DOWNLOADS);
        // Keeps the path from the standard "Download" folder name on. For example,
        // "/storage/emulated/0/Download/sub" is shown as "Download/sub". If the name is not found,
        // the full absolute path is shown.
        String display = idx >= 0 ? root.substring(idx) : root;
        tvSavePath.setText("保存位置：" + display);
    }

    /**
     * Opens the system downloads screen rather than the root folder itself. A missing root folder
     * only adds a toast, and the intent is still sent.
     */
    private void openDownloadFolder() {
        if (getContext() == null) return;
        File dir = DownloadPathResolver.getRootDir();
        if (!dir.exists()) {
            Toast.makeText(getContext(), "暂无文件，下载后将保存到 梦灵山 目录", Toast.LENGTH_SHORT).show();
        }
        try {
            // This action string is not a constant on Intent, so a device may have no handler for
            // it. startActivity then throws, and the catch below reports it with a toast.
            Intent downloadIntent = new Intent("android.intent.action.VIEW_DOWNLOADS");
            downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(downloadIntent);
        } catch (Exception e) {
            Log.e("DownloadListFragment", "打开文件管理器失败", e);
            Toast.makeText(getContext(), "未找到文件管理器，请在系统文件中查看 Download/梦灵山 目录",
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the toolbar the host's action bar only when the host is an AppCompatActivity.
     * setHasOptionsMenu is still called so onCreateOptionsMenu runs.
     */
    private void setupToolbar() {
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.files_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Reads the SearchView from the inflated files_menu. The menu item is expected to declare
        // a SearchView action view, because this cast and the listener call below assume one.
        searchView = (SearchView) searchItem.getActionView();

        // 设置搜索监听器
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView. Filtering already
                // happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on each keystroke. Clearing the box calls this with an empty string,
                // which shows all items again.
                filterFiles(newText);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // The SearchView opens itself, so the tap is only consumed here.
        if (itemId == R.id.action_search) {
            // SearchView 自动处理搜索功能
            return true;
        }
        // Each sort item sets the mode and re-sorts downloadList in place. originalDownloadList
        // keeps its load order, so a later search result is not sorted.
        if (itemId == R.id.action_sort_by_name) {
            currentSortMode = 1;
            sortFiles();
            return true;
        }
        if (itemId == R.id.action_sort_by_date) {
            currentSortMode = 2;
            sortFiles();
            return true;
        }
        if (itemId == R.id.action_sort_by_size) {
            currentSortMode = 3;
            sortFiles();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the match list first, then swaps it into downloadList, so the adapter's list object
     * never changes. Matching is a case-insensitive substring test on the file name. For example,
     * "PDF" matches "report.pdf".
     */
    private void filterFiles(String query) {
        List<DownloadManager.DownloadItem> filteredList = new ArrayList<>();

        // An empty or null query copies the full list back, which undoes any earlier filter.
        if (query == null || query.isEmpty()) {
            // 如果搜索为空，显示所有文件
            filteredList.addAll(originalDownloadList);
        } else {
            // 否则过滤匹配的文件
            String lowerCaseQuery = query.toLowerCase();
            for (DownloadManager.DownloadItem item : originalDownloadList) {
                if (item.getFileName().toLowerCase().contains(lowerCaseQuery)) {
                    filteredList.add(item);
                }
            }
        }

        // Cleared and refilled rather than replaced, because the adapter was built with this list
        // object.
        downloadList.clear();
        downloadList.addAll(filteredList);
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Sorts downloadList in place by currentSortMode. Mode 0 has no case, so only the notify runs.
     * Collections.sort is stable, so items that compare equal keep their current relative order.
     */
    private void sortFiles() {
        switch (currentSortMode) {
            case 1: // 按名称排序
                Collections.sort(downloadList, new Comparator<DownloadManager.DownloadItem>() {
                    @Override
                    public int compare(DownloadManager.DownloadItem o1, DownloadManager.DownloadItem o2) {
                        // Ascending by name, ignoring case, so "b.txt" sorts after "A.txt".
                        return o1.getFileName().compareToIgnoreCase(o2.getFileName());
                    }
                });
                break;

            case 2: // 按时间排序
                Collections.sort(downloadList, new Comparator<DownloadManager.DownloadItem>() {
                    @Override
                    public int compare(DownloadManager.DownloadItem o1, DownloadManager.DownloadItem o2) {
                        // Newest first. Dates are "yyyy-MM-dd HH:mm" strings from formatDate.
                        // These fixed-width fields run from year down to minute, so string order
                        // matches time order.
                        return o2.getDate().compareTo(o1.getDate());
                    }
                });
                break;

            case 3: // 按大小排序
                Collections.sort(downloadList, new Comparator<DownloadManager.DownloadItem>() {
                    @Override
                    public int compare(DownloadManager.DownloadItem o1, DownloadManager.DownloadItem o2) {
                        // Largest first. For sizes 300 and 1200, Long.compare(1200, 300) is
                        // positive, so the 1200-byte item moves ahead of the 300-byte one.
                        return Long.compare(o2.getFileSize(), o1.getFileSize());
                    }
                });
                break;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Creates both lists and binds the adapter to downloadList. The listener below sends row taps
     * to the dialogs and actions in this fragment.
     */
    private void setupRecyclerView() {
        downloadList = new ArrayList<>();
        originalDownloadList = new ArrayList<>();
        
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        
        adapter = new DownloadListAdapter(downloadList, new DownloadListAdapter.OnDownloadClickListener() {
            @Override
            public void onDownloadClick(DownloadManager.DownloadItem item) {
                // A tap only does something for an unfinished download, where it offers to stop
                // it. Finished files are opened from the long-press menu.
                if (getContext() != null && !item.isCompleted()) {
                    showCancelDownloadDialog(item);
                }
            }

            @Override
            public void onSendFileClick(DownloadManager.DownloadItem item) {
                shareFile(item);
            }

            @Override
            public void onDeleteFileClick(DownloadManager.DownloadItem item) {
                deleteFile(item);
            }
            
            @Override
            public void onCancelDownloadClick(DownloadManager.DownloadItem item) {
                // Cancels by URL and removes the item from both lists right away. If
                // onDownloadCancelled fires later for the same item, downloadList.remove returns
                // false there and no second refresh is posted.
                if (downloadManagerAdapter != null && getContext() != null) {
                    downloadManagerAdapter.cancelDownload(item.getUrl());
                    downloadList.remove(item);
                    originalDownloadList.remove(item);
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                }
            }

            @Override
            public void onItemLongClick(DownloadManager.DownloadItem item) {
                showShareOptionsDialog(item);
            }

            @Override
            public void onMultiSelectItemClick(DownloadManager.DownloadItem item, int position) {
                // Selection is tracked by the adapter, keyed by row position.
                if (adapter != null) adapter.toggleSelection(position);
            }

            @Override
            public void onMultiSelectCountChanged(int count) {
                // Keeps the "selected N" title in line with the adapter's count, which also
                // changes through select-all.
                if (tvMultiTitle != null) {
                    tvMultiTitle.setText("已选 " + count + " 项");
                }
            }
        });
        
        recyclerView.setAdapter(adapter);
        
        // 隐藏 tab_layout
        if (getView() != null) {
            // getView is set once onCreateView has returned, so inside onViewCreated this lookup
            // can find the tab layout and hide it.
            View tabLayout = getView().findViewById(R.id.tab_layout);
            if (tabLayout != null) {
                tabLayout.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * 显示分享选项对话框
     * @param item 下载项目
     */
    private void showShareOptionsDialog(DownloadManager.DownloadItem item) {
        // The index of each label is the "which" value handled below: 0 open, 1 share, 2 delete, 3
        // enter multi-select. Reordering this array changes the actions.
        String[] options = {"打开文件", "分享文件", "删除文件", "多选操作"};
        
        new AlertDialog.Builder(requireContext())
            .setTitle("选择操作")
            .setItems(options, (dialog, which) -> {
                switch (which) {
                    case 0:
                        openFile(item);
                        break;
                    case 1:
                        shareFile(item);
                        break;
                    case 2:
                        deleteFile(item);
                        break;
                    case 3:
                        enterMultiSelectMode();
                        break;
                }
            })
            .show();
    }

    /**
     * Turns on selection in the adapter and switches the bottom bar to the multi-select title and
     * actions.
     */
    private void enterMultiSelectMode() {
        if (adapter == null) return;
        adapter.setMultiSelectMode(true);
        updateMultiSelectUI(true);
    }

    private void exitMultiSelectMode() {
        if (adapter == null) return;
        adapter.setMultiSelectMode(false);
        updateMultiSelectUI(false);
    }

    /**
     * Toggles between the normal title and the multi-select title plus action row. On entry it
     * sets the count text from the adapter, because no count callback may have fired yet.
     */
    private void updateMultiSelectUI(boolean multiMode) {
        if (tvTitleNormal != null) tvTitleNormal.setVisibility(multiMode ? View.GONE : View.VISIBLE);
        if (tvMultiTitle != null) {
            tvMultiTitle.setVisibility(multiMode ? View.VISIBLE : View.GONE);
            if (multiMode && adapter != null) {
                tvMultiTitle.setText("已选 " + adapter.getSelectedCount() + " 项");
            }
        }
        if (layoutMultiActions != null) {
            layoutMultiActions.setVisibility(multiMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both "open" and "share" go to shareSelectedFiles and differ only in the chooser title.
     * Delete asks for confirmation first.
     */
    private void showMultiActionDialog() {
        if (adapter == null || getContext() == null) return;
        int count = adapter.getSelectedCount();
        if (count <= 0) return;
        String[] items = {"打开文件", "分享文件", "删除文件"};
        new AlertDialog.Builder(getContext())
            .setTitle("选择操作")
            .setItems(items, (dialog, which) -> {
                switch (which) {
                    case 0:
                        shareSelectedFiles("打开文件");
                        break;
                    case 1:
                        shareSelectedFiles("分享文件");
                        break;
                    case 2:
                        showMultiDeleteConfirmDialog();
                        break;
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Shows the selected count in the message, and deletes only if the user confirms.
     */
    private void showMultiDeleteConfirmDialog() {
        if (adapter == null || getContext() == null) return;
        int count = adapter.getSelectedCount();
        if (count <= 0) return;
        new AlertDialog.Builder(getContext())
            .setTitle("确认删除")
            .setMessage("确定要删除选中的 " + count + " 个文件吗？此操作不可撤销。")
            .setPositiveButton("删除", (d, w) -> deleteSelectedFiles())
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Deletes the selected finished files from disk and reports how many were removed. Items still
     * downloading are skipped. A file that is already missing counts as deleted, because it is
     * gone either way.
     */
    private void deleteSelectedFiles() {
        if (adapter == null || getContext() == null) return;
        List<DownloadManager.DownloadItem> selectedItems = adapter.getSelectedItems();
        
        // 从后往前删除，避免索引错位
        List<Integer> indicesToDelete = new ArrayList<>();
        for (DownloadManager.DownloadItem item : selectedItems) {
            // 先从 downloadList 找到它的索引
            for (int i = 0; i < downloadList.size(); i++) {
                // Matches by reference, not by equals, so each selected object finds its own row.
                // A selected item not in downloadList adds no index.
                if (downloadList.get(i) == item) {
                    indicesToDelete.add(i);
                    break;
                }
            }
        }
        
        // 排序并逆序删除
        Collections.sort(indicesToDelete, Collections.reverseOrder());
        
        // After the reverse sort the indices run from high to low. For example, selected rows 1
        // and 4 give [4, 1], so removing them one by one does not shift a row that is still to
        // come.
        int deletedCount = 0;
        List<Integer> actualDeletedPositions = new ArrayList<>();
        for (int position : indicesToDelete) {
            DownloadManager.DownloadItem item = downloadList.get(position);
            // Unfinished downloads are left alone and not counted, so selecting only running
            // downloads ends in the "delete failed" toast.
            if (item.isCompleted()) {
                try {
                    File file = new File(item.getFilePath());
                    if (file.exists()) {
                        if (file.delete()) {
                            originalDownloadList.remove(item);
                            actualDeletedPositions.add(position);
                            deletedCount++;
                        }
                    } else {
                        // The file is already gone, so the entry is dropped from the full list the
                        // same way as after a successful delete.
                        originalDownloadList.remove(item);
                        actualDeletedPositions.add(position);
                        deletedCount++;
                    }
                } catch (Exception e) {
                    Log.e("DownloadListFragment", "删除文件出错: " + item.getFileName(), e);
                }
            }
        }

        // downloadList itself is not edited in this method. The positions are handed to the
        // adapter, and the empty state is checked afterwards.
        if (deletedCount > 0) {
            // 通过适配器移除已删除的位置
            adapter.removeDeletedPositions(actualDeletedPositions);
            updateEmptyState();
            Toast.makeText(getContext(), "已删除 " + deletedCount + " 个文件", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
        }
        // Multi-select mode is left whether or not anything was deleted.
        exitMultiSelectMode();
    }

    /**
     * Rebuilds both lists from disk. It scans into downloadList first and then copies the result,
     * so both lists start with the same items in the same order.
     */
    private void loadFiles() {
        downloadList.clear();
        originalDownloadList.clear();
        
        // 加载已下载文件
        loadDownloadedFiles();
        
        // 保存原始列表用于搜索
        originalDownloadList.addAll(downloadList);
        
        // Any running downloads in the lists are dropped by the clear above. They come back only
        // through the update callbacks.
        adapter.notifyDataSetChanged();
    }

    /**
     * Scans in a fixed order: the root folder, then the app save folder when the public folder is
     * not writable, then the legacy folder. Names are de-duplicated across scans, so for a
     * repeated name only the first one found is listed.
     */
    private void loadDownloadedFiles() {
        // 从下载根目录加载真实文件
        File root = DownloadPathResolver.getRootDir();
        // Recursive, so files in subfolders of the root are listed too, under their bare file
        // name.
        scanDownloadDir(root, true);

        // 无法写入公共目录时，同时扫描应用内保存目录
        if (getContext() != null && !DownloadPathResolver.canWritePublicDir()) {
            // Scanned only when the public folder cannot be written, which matches the fallback
            // text set in updateSavePathText.
            File appSaveDir = DownloadPathResolver.getSaveRootDir(getContext());
            scanDownloadDir(appSaveDir, true);
        }

        // 扫描 muban 目录（不递归）
        File mubanDir = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            DownloadPathResolver.LEGACY_DIR_NAME);
        // Only top-level files of this legacy folder are listed; its subfolders are ignored.
        scanDownloadDir(mubanDir, false);
    }

    /**
     * 扫描下载目录，跳过同名文件
     * @param dir 目录
     * @param recursive 是否递归子目录
     */
    private void scanDownloadDir(File dir, boolean recursive) {
        // A missing path or a plain file is skipped silently, so callers can pass folders that may
        // not exist yet.
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;

        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error or when access is denied, and that is treated
        // like an empty folder.
        if (files == null) return;

        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    scanDownloadDir(file, true);
                }
            } else {
                // The de-duplication is by file name only, not by path. If two folders both hold
                // "a.txt", only the one reached first is listed, and listFiles gives no fixed
                // order.
                boolean exists = false;
                for (DownloadManager.DownloadItem item : downloadList) {
                    if (item.getFileName().equals(file.getName())) {
                        exists = true;
                        break;
                    }
                }
                if (exists) continue;

                String fileName = file.getName();
                String fileType = getFileExtension(fileName);
                long fileSize = file.length();
                String date = formatDate(file.lastModified());

                // Files found on disk become finished items that point at their absolute path,
                // with size and date taken from the file. They can then be opened, shared and
                // deleted like completed downloads.
                DownloadManager.DownloadItem item = new DownloadManager.DownloadItem(
                    fileName, "", "");
                item.setCompleted(true);
                item.setFilePath(file.getAbsolutePath());
                item.setFileExtension(fileType);
                item.setFileSize(fileSize);
                item.setDate(date);
                downloadList.add(item);
            }
        }
    }
    
    /**
     * 格式化日期
     * @param timestamp 时间戳
     * @return 格式化后的日期字符串
     */
    private String formatDate(long timestamp) {
        // Uses the default locale and time zone. The fixed-width pattern is what lets sortFiles
        // order dates as plain strings.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(new java.util.Date(timestamp));
    }
    
    /**
     * 获取文件扩展名
     * @param fileName 文件名
     * @return 文件扩展名（小写）
     */
    private String getFileExtension(String fileName) {
        // Takes the text after the last dot, in lower case. For example, "archive.tar.GZ" gives
        // "gz".
        int lastDotIndex = fileName.lastIndexOf('.');
        // A dot at index 0 or at the end gives no extension. So ".hidden" and "name." both return
        // "".
        if (lastDotIndex > 0 && lastDotIndex < fileName.length() - 1) {
            return fileName.substring(lastDotIndex + 1).toLowerCase();
        }
        return "";
    }

    /**
     * Shows the placeholder when downloadList is empty, so a search with no matches also shows it.
     */
    private void updateEmptyState() {
        if (emptyState != null) {
            emptyState.setVisibility(downloadList.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sends the file through the same share chooser as shareFile, not a view intent. The two
     * differ only in the text extra and the error message.
     */
    private void openFile(DownloadManager.DownloadItem item) {
        if (item.isCompleted()) {
            try {
                File file = new File(item.getFilePath());
                if (file.exists()) {
                    // The authority must match the FileProvider the app declares, and the file
                    // must lie under one of its configured paths. Otherwise getUriForFile throws
                    // IllegalArgumentException, which the catch below turns into a toast.
                    Uri uri = FileProvider.getUriForFile(
                            getContext(),
                            getContext().getPackageName() + ".fileprovider",
                            file
                    );

                    Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                            .setType("application/octet-stream")
                            .setStream(uri)
                            .setSubject(item.getFileName())
                            .setText("打开文件: " + item.getFileName())
                            .createChooserIntent();

                    // 为所有要处理这个Intent的应用授予临时权限
                    List<ResolveInfo> resInfoList = getContext().getPackageManager().
                            queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Grants read access on the content URI to each package the query returns, so
                    // the receiving app can read the file.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    startActivity(shareIntent);
                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "无法打开文件: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                Log.e("DownloadListFragment", "Error sharing file", e);
            }
        } else {
            if (getContext() != null) {
                Toast.makeText(getContext(), "文件尚未下载完成", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shares one finished file through a chooser with a content URI from FileProvider. Unfinished
     * items and missing files only get a toast.
     */
    private void shareFile(DownloadManager.DownloadItem item) {
        if (item.isCompleted()) {
            try {
                File file = new File(item.getFilePath());
                if (file.exists()) {
                    Uri uri = FileProvider.getUriForFile(
                            getContext(),
                            getContext().getPackageName()  + ".fileprovider",
                            file
                    );

                    Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                            .setType("application/octet-stream")
                            .setStream(uri)
                            .setSubject(item.getFileName())
                            .setText("分享文件: " + item.getFileName())
                            .createChooserIntent();

                    // 为所有要处理这个Intent的应用授予临时权限
                    List<ResolveInfo> resInfoList = getContext().getPackageManager().
                            queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    startActivity(shareIntent);
                } else {
                    // 文件不存在，通知用户
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "无法分享文件: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                Log.e("DownloadListFragment", "Error sharing file", e);
            }
        } else {
            // 文件尚未下载完成，通知用户
            if (getContext() != null) {
                Toast.makeText(getContext(), "文件尚未下载完成", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shares all selected files that are finished and still exist in one ACTION_SEND_MULTIPLE
     * chooser. The title argument is only the chooser heading. Multi-select mode stays on
     * afterwards.
     */
    private void shareSelectedFiles(String title) {
        if (adapter == null || getContext() == null) return;
        List<DownloadManager.DownloadItem> selectedItems = adapter.getSelectedItems();
        if (selectedItems.isEmpty()) return;
        try {
            // Filters out unfinished and missing files. For example, with 3 selected, one still
            // downloading and one missing, only 1 file is sent and the subject counts 1.
            List<File> files = new ArrayList<>();
            for (DownloadManager.DownloadItem item : selectedItems) {
                if (item.isCompleted()) {
                    File file = new File(item.getFilePath());
                    if (file.exists()) files.add(file);
                }
            }
            if (files.isEmpty()) {
                Toast.makeText(getContext(), "没有可操作的文件", Toast.LENGTH_SHORT).show();
                return;
            }
            ArrayList<Uri> uris = new ArrayList<>();
            for (File f : files) {
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", f);
                uris.add(uri);
            }
            // The generic binary type lets any receiver accept the mixed set of files.
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("application/octet-stream");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "打开/分享 " + files.size() + " 个文件");
            Intent chooser = Intent.createChooser(shareIntent, title);
            // Each returned package gets read access to every URI in the set, not just the first
            // one.
            List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                for (Uri u : uris) {
                    getContext().grantUriPermission(packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            startActivity(chooser);
        } catch (Exception e) {
            if (getContext() != null) {
                Toast.makeText(getContext(), "无法打开/分享文件: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            Log.e("DownloadListFragment", "Error opening/sharing selected files", e);
        }
    }

    /**
     * Deletes a single finished file after confirmation. Running downloads are refused with a
     * toast before any dialog appears.
     */
    private void deleteFile(DownloadManager.DownloadItem item) {
        if (!item.isCompleted()) {
            if (getContext() != null) {
                Toast.makeText(getContext(), "文件正在下载中，无法删除", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // 显示确认对话框
        if (getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("确认删除")
                    .setMessage("确定要删除文件 \"" + item.getFileName() + "\" 吗？此操作不可撤销。")
                    .setPositiveButton("删除", (dialog, which) -> {
                        try {
                            // 查找文件在downloadList中的位置
                            int position = -1;
                            // Finds the row by equal name, size and date rather than by reference,
                            // and the first match wins. If the item is not in downloadList, for
                            // example because a search hides it, position stays -1.
                            for (int i = 0; i < downloadList.size(); i++) {
                                DownloadManager.DownloadItem listItem = downloadList.get(i);
                                // 通过文件名、文件大小和修改日期来匹配文件
                                if (listItem.getFileName().equals(item.getFileName()) && 
                                    listItem.getFileSize() == item.getFileSize() &&
                                    listItem.getDate().equals(item.getDate())) {
                                    position = i;
                                    break;
                                }
                            }
                            
                            // The path comes from the tapped item itself, so the disk delete does
                            // not depend on finding its row.
                            File file = new File(item.getFilePath());
                            
                            if (file.exists()) {
                                boolean deleted = file.delete();
                                if (deleted) {
                                    // 从原始列表中同时删除
                                    if (position != -1) {
                                        // 从downloadList中移除
                                        downloadList.remove(position);
                                        
                                        // 从originalDownloadList中移除相同的项
                                        for (int i = 0; i < originalDownloadList.size(); i++) {
                                            // Both lists are edited only when a row was found in
                                            // downloadList. The full list is then searched with
                                            // the same three-field match.
                                            DownloadManager.DownloadItem originalItem = originalDownloadList.get(i);
                                            if (originalItem.getFileName().equals(item.getFileName()) && 
                                                originalItem.getFileSize() == item.getFileSize() &&
                                                originalItem.getDate().equals(item.getDate())) {
                                                originalDownloadList.remove(i);
                                                break;
                                            }
                                        }
                                        
                                        // 通知适配器更新UI
                                        adapter.notifyItemRemoved(position);
                                    }
                                    
                                    // 更新空状态
                                    updateEmptyState();
                                    
                                    Toast.makeText(getContext(), "文件已删除", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getContext(), "无法删除文件", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // 文件不存在，从列表中移除
                                Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
                                // A file that is already missing is still dropped from both lists,
                                // so its row does not stay on screen.
                                if (position != -1) {
                                    downloadList.remove(position);
                                    
                                    // 从原始列表中同时删除
                                    for (int i = 0; i < originalDownloadList.size(); i++) {
                                        DownloadManager.DownloadItem originalItem = originalDownloadList.get(i);
                                        if (originalItem.getFileName().equals(item.getFileName()) && 
                                            originalItem.getFileSize() == item.getFileSize() &&
                                            originalItem.getDate().equals(item.getDate())) {
                                            originalDownloadList.remove(i);
                                            break;
                                        }
                                    }
                                    
                                    adapter.notifyItemRemoved(position);
                                }
                                // Runs even when no row was found, so the placeholder still
                                // matches downloadList.
                                updateEmptyState();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getContext(), "删除文件时出错: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            Log.e("DownloadListFragment", "Error deleting file", e);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * 设置下载更新监听器
     */
    private void setupDownloadManager() {
        // Registers callbacks that keep both lists in line with DownloadManagerAdapter events.
        // List edits run on the callback's thread, and only the adapter refresh and empty-state
        // update are posted to the UI thread.
        Log.d("DownloadListFragment", "Setting up DownloadManager listener");
        
        if (downloadManagerAdapter != null) {
            // Without a DownloadManagerAdapter, no listener is set and running downloads never
            // appear in the list.
            downloadManagerAdapter.setOnDownloadUpdateListener(new DownloadManager.OnDownloadUpdateListener() {
                @Override
                public void onDownloadAdded(DownloadManager.DownloadItem item) {
                    Log.d("DownloadListFragment", "onDownloadAdded called with item: " + item.getFileName());
                    // 添加新下载项到列表顶部
                    downloadList.add(0, item);
                    // New downloads go to the top of both lists, whatever the current sort or
                    // filter.
                    originalDownloadList.add(0, item);
                    Log.d("DownloadListFragment", "Added download item to list, new size: " + downloadList.size());
                    
                    // With no activity attached, the lists still change but nothing is refreshed,
                    // so the rows catch up on the next refresh.
                    if (adapter != null && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            adapter.notifyDataSetChanged();
                            updateEmptyState();
                            Log.d("DownloadListFragment", "Notified adapter of item insertion");
                        });
                    }
                    Log.d("DownloadListFragment", "onDownloadAdded completed");
                }
                
                @Override
                public void onDownloadProgressUpdated(DownloadManager.DownloadItem item) {
                    Log.d("DownloadListFragment", "onDownloadProgressUpdated called with item: " + item.getFileName() + ", progress: " + item.getProgress());
                    
                    // 查找并更新现有项
                    int position = downloadList.indexOf(item);
                    // Looked up with indexOf, so this depends on DownloadItem equality. Updates
                    // for items not in downloadList are dropped. The stored entry is replaced with
                    // the instance from the callback.
                    if (position != -1) {
                        downloadList.set(position, item);
                        int originalPosition = originalDownloadList.indexOf(item);
                        if (originalPosition != -1) {
                            originalDownloadList.set(originalPosition, item);
                        }
                        
                        if (adapter != null && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                adapter.notifyItemChanged(position);
                                Log.d("DownloadListFragment", "Notified adapter of progress update at position: " + position);
                            });
                        }
                    }
                }
                
                @Override
                public void onDownloadCompleted(DownloadManager.DownloadItem item) {
                    Log.d("DownloadListFragment", "onDownloadCompleted called with item: " + item.getFileName());
                    Log.d("DownloadListFragment", "DownloadItem filePath: " + (item.getFilePath() != null ? item.getFilePath() : "null"));
                    
                    // 查找并更新现有项
                    int position = downloadList.indexOf(item);
                    // A completed item that is already listed is refreshed in place. One that is
                    // not, for example after loadFiles cleared the lists, is added to the top of
                    // both lists.
                    if (position != -1) {
                        downloadList.set(position, item);
                        int originalPosition = originalDownloadList.indexOf(item);
                        if (originalPosition != -1) {
                            originalDownloadList.set(originalPosition, item);
                        }
                        
                        if (adapter != null && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                adapter.notifyItemChanged(position);
                                Log.d("DownloadListFragment", "Notified adapter of item change at position: " + position);
                            });
                        }
                    } else {
                        // 如果在列表中找不到，添加到顶部
                        Log.d("DownloadListFragment", "File not found in list: " + item.getFileName());
                        // Inserted at 0 even if a same-named file was already loaded from disk,
                        // because this path does no name check.
                        downloadList.add(0, item);
                        originalDownloadList.add(0, item);
                        
                        if (adapter != null && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                adapter.notifyDataSetChanged();
                                updateEmptyState();
                                Log.d("DownloadListFragment", "Added completed download to list at position 0");
                            });
                        }
                    }
                    Log.d("DownloadListFragment", "onDownloadCompleted completed, downloadList size: " + downloadList.size());
                }
                
                @Override
                public void onDownloadCancelled(DownloadManager.DownloadItem item) {
                    Log.d("DownloadListFragment", "onDownloadCancelled called with item: " + item.getFileName());
                    // 从列表中移除
                    boolean removed = downloadList.remove(item);
                    // Removed from both lists. The refresh is posted only when downloadList
                    // actually held the item, so a repeat after onCancelDownloadClick posts
                    // nothing.
                    originalDownloadList.remove(item);
                    
                    if (removed && adapter != null && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            adapter.notifyDataSetChanged();
                            updateEmptyState();
                            Log.d("DownloadListFragment", "Notified adapter of item removal");
                        });
                    }
                }
            });
        }
    }
    
    /**
     * Asks for confirmation before stopping an unfinished download.
     */
    private void showCancelDownloadDialog(DownloadManager.DownloadItem item) {
        if (getContext() == null) return;
        new AlertDialog.Builder(getContext())
            .setTitle("停止下载")
            .setMessage("确定要停止下载 \"" + item.getFileName() + "\" 吗？")
            .setPositiveButton("停止下载", (dialog, which) -> {
                // Only asks the DownloadManagerAdapter to cancel. Unlike onCancelDownloadClick,
                // the row is removed later by the onDownloadCancelled callback.
                if (downloadManagerAdapter != null) {
                    downloadManagerAdapter.cancelDownload(item.getUrl());
                }
            })
            .setNegativeButton("继续下载", null)
            .show();
    }
    
    /**
     * Returns true in both branches, so a caller that treats true as handled never falls through
     * to its own back handling. In multi-select mode it only leaves that mode.
     */
    public boolean onBackPressed() {
        if (adapter != null && adapter.isMultiSelectMode()) {
            exitMultiSelectMode();
            return true;
        }
        // 回到桌面而不是关闭应用
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        // Starts the home screen in a new task, which moves this app to the background instead of
        // closing it.
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        return true;
    }
}
