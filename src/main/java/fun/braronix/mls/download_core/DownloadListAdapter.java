/*
 * Binds a list of download items to RecyclerView rows. Each row shows either the state of a
 * running download (progress, speed, sizes and a cancel button) or the actions for a finished file
 * (open, send), along with a file icon or an image thumbnail. For each row, onBindViewHolder fills
 * in the text, then calls setCategoryTag, setFileIcon and updateDownloadProgress in that order,
 * and last applies multi-select styling, which can hide buttons shown earlier. Taps never change
 * the data directly: they go to an OnDownloadClickListener. Selection is a set of row positions
 * that the public selection methods change before asking for a rebind. Image thumbnails are
 * decoded on AsyncTask background threads into a synchronized cache keyed by file path.
 */
package fun.braronix.mls.download_core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import fun.braronix.mls.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One listener serves every row, and each callback first checks it for null, so a null listener
 * turns all taps into no-ops.
 */
public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.DownloadViewHolder> {

    /**
     * The constructor stores the caller's list itself rather than a copy, so removals made by
     * removeDeletedPositions also show up in the caller's list.
     */
    private List<DownloadManager.DownloadItem> downloadList;
    private OnDownloadClickListener listener;
    /**
     * Set from the parent in onCreateViewHolder and later read by applyCardSelectionStyle for
     * colors and screen density; RecyclerView creates a holder before it binds one, so it is set
     * by the time binding needs it.
     */
    private Context context;
    /**
     * Entries are added once per decoded path and nothing in this adapter removes them, so a path
     * stays cached for the adapter's lifetime.
     */
    private Map<String, Bitmap> thumbnailCache;

    private boolean isMultiSelectMode = false;
    /**
     * Stores adapter positions rather than items, so the set only matches the right rows while
     * downloadList keeps its order; removeDeletedPositions and setMultiSelectMode(false) both
     * clear it.
     */
    private Set<Integer> selectedPositions = new HashSet<>();

    /**
     * Callbacks for row actions; onItemLongClick also serves a plain tap on a finished item and
     * the open button, so it acts as the "open file" action.
     */
    public interface OnDownloadClickListener {
        void onDownloadClick(DownloadManager.DownloadItem item);

        void onItemLongClick(DownloadManager.DownloadItem item);

        void onSendFileClick(DownloadManager.DownloadItem item);

        void onDeleteFileClick(DownloadManager.DownloadItem item);

        void onCancelDownloadClick(DownloadManager.DownloadItem item);

        void onMultiSelectItemClick(DownloadManager.DownloadItem item, int position);

        void onMultiSelectCountChanged(int count);
    }

    public DownloadListAdapter(List<DownloadManager.DownloadItem> downloadList, OnDownloadClickListener listener) {
        this.downloadList = downloadList;
        this.listener = listener;
        // 后台缩略图任务写入、主线程读取，所以用同步的 Map
        this.thumbnailCache = Collections.synchronizedMap(new HashMap<>());
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_file, parent, false);
        return new DownloadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        // The holder may be a recycled row that showed another item, so every view below is set
        // for each bind, including visibility and click listeners.
        DownloadManager.DownloadItem item = downloadList.get(position);

        holder.fileName.setText(item.getFileName());
        holder.fileDate.setText(item.getDate());
        holder.fileSize.setText(formatFileSize(item.getFileSize()));

        // setFileIcon and updateDownloadProgress both set downloadProgressOverlay, and
        // updateDownloadProgress runs second, so its rule wins: shown for every unfinished item,
        // hidden for finished ones.
        setCategoryTag(holder, item);

        setFileIcon(holder, item.getFileExtension(), item);
        updateDownloadProgress(holder, item);

        // Runs after updateDownloadProgress, so hiding all four action buttons here overrides
        // whatever that method made visible.
        if (isMultiSelectMode) {
            boolean isSelected = selectedPositions.contains(position);
            holder.multiSelectCheck.setVisibility(View.VISIBLE);
            holder.multiSelectCheck.setImageResource(isSelected ? R.drawable.ic_checkbox_selected : R.drawable.ic_checkbox_unselected);

            holder.btnOpen.setVisibility(View.GONE);
            holder.btnSend.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);
            holder.btnCancelDownload.setVisibility(View.GONE);

            applyCardSelectionStyle(holder, isSelected);

            // The position is captured at bind time; the adapter does not toggle the selection
            // itself but only reports the tap, and a long press is reported the same way and
            // consumed.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMultiSelectItemClick(item, position);
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onMultiSelectItemClick(item, position);
                }
                return true;
            });
        } else {
            holder.multiSelectCheck.setVisibility(View.GONE);
            applyCardSelectionStyle(holder, false);

            // A finished file opens through onItemLongClick, while an unfinished item goes to
            // onDownloadClick.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    if (item.isCompleted()) {
                        listener.onItemLongClick(item);
                    } else {
                        listener.onDownloadClick(item);
                    }
                }
            });

            // Returning false for unfinished items leaves the long press unconsumed, so no
            // callback fires for them.
            holder.itemView.setOnLongClickListener(v -> {
                if (listener != null && item.isCompleted()) {
                    listener.onItemLongClick(item);
                    return true;
                }
                return false;
            });
        }

        // These button listeners are set in both modes, but in multi-select mode the buttons are
        // hidden and so can't be tapped.
        holder.btnSend.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSendFileClick(item);
            }
        });

        holder.btnDelete.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeleteFileClick(item);
            }
        });

        holder.btnOpen.setOnClickListener(v -> {
            if (listener != null) {
                // 调用点击事件的监听器来打开文件
                listener.onItemLongClick(item);
            }
        });

        holder.btnCancelDownload.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancelDownloadClick(item);
            }
        });
    }

    /**
     * Has no effect unless the row root is a MaterialCardView. When selected, it uses a light
     * background, a 1.5dp stroke and no elevation; otherwise it uses the surface color, no stroke
     * and 1dp elevation. For example, at density 2.0 the stroke is (int) 3.0 = 3px and the
     * unselected elevation is 2px. The stroke color is left as is when unselecting because a width
     * of 0 hides it.
     */
    private void applyCardSelectionStyle(DownloadViewHolder holder, boolean selected) {
        if (!(holder.itemView instanceof MaterialCardView)) return;
        MaterialCardView cardView = (MaterialCardView) holder.itemView;
        if (selected) {
            cardView.setCardBackgroundColor(0xFFE8F0FF);
            cardView.setStrokeWidth((int) (1.5f * context.getResources().getDisplayMetrics().density));
            cardView.setStrokeColor(0xFF3E78FF);
            cardView.setCardElevation(0f);
        } else {
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.surface_color));
            cardView.setStrokeWidth(0);
            cardView.setCardElevation(1f * context.getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Leaving the mode drops all selections, and entering keeps any existing ones. Every row is
     * rebound so that checkboxes and buttons switch together.
     */
    public void setMultiSelectMode(boolean mode) {
        this.isMultiSelectMode = mode;
        if (!mode) {
            selectedPositions.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isMultiSelectMode() {
        return isMultiSelectMode;
    }

    /**
     * Only the toggled row is rebound, and the listener then gets the new total, for example 2
     * after adding a third position and removing it again.
     */
    public void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }
        notifyItemChanged(position);
        if (listener != null) {
            listener.onMultiSelectCountChanged(getSelectedCount());
        }
    }

    /**
     * Acts as "deselect all" only when the number of selected positions equals the list size: with
     * 5 items and 5 selected it clears, and with 3 selected it adds 0 through 4 for a total of 5.
     */
    public void toggleSelectAll() {
        if (selectedPositions.size() == downloadList.size()) {
            selectedPositions.clear();
        } else {
            for (int i = 0; i < downloadList.size(); i++) {
                selectedPositions.add(i);
            }
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onMultiSelectCountChanged(getSelectedCount());
        }
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    /**
     * Skips stored positions that fall outside the current list. The result follows the HashSet's
     * iteration order, not row order.
     */
    public List<DownloadManager.DownloadItem> getSelectedItems() {
        List<DownloadManager.DownloadItem> items = new ArrayList<>();
        for (int pos : selectedPositions) {
            if (pos >= 0 && pos < downloadList.size()) {
                items.add(downloadList.get(pos));
            }
        }
        return items;
    }

    /**
     * Each index is unboxed to int, so List.remove(int) removes by position, and every removal
     * shifts later items down by one. Indices therefore apply to the list as already shortened:
     * [3, 1] removes original items 3 and 1, while [1, 3] removes original items 1 and 4.
     * Selections are cleared afterwards because the stored positions no longer match.
     */
    public void removeDeletedPositions(List<Integer> positions) {
        for (int pos : positions) {
            downloadList.remove(pos);
        }
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return downloadList.size();
    }

    private void setCategoryTag(DownloadViewHolder holder, DownloadManager.DownloadItem item) {
        // findViewById returns null when the inflated layout has no file_category view; in that
        // case the tag is skipped.
        if (holder.fileCategory == null) return;

        if (!item.isCompleted()) {
            holder.fileCategory.setVisibility(View.GONE);
            return;
        }

        // Computed only for finished items from the file name and MIME type; unfinished rows hide
        // the tag instead.
        String category = DownloadPathResolver.getCategoryName(item.getFileName(), item.getMimeType());
        holder.fileCategory.setText(category);
        holder.fileCategory.setVisibility(View.VISIBLE);
    }

    /**
     * Picks a thumbnail or a static icon from the extension. It first resets the overlay so a
     * recycled row does not keep the previous item's state, and may show the overlay again at the
     * end.
     */
    private void setFileIcon(DownloadViewHolder holder, String extension, DownloadManager.DownloadItem item) {
        // 首先隐藏下载进度遮罩
        holder.downloadProgressOverlay.setVisibility(View.GONE);
        // 记下这一行现在的文件，复用前启动的缩略图任务完成后不再画到这里
        holder.fileThumbnail.setTag(item.getFilePath());

        // Matching ignores case, so "JPG" and "jpg" both take the image branch; the extension must
        // not be null.
        switch (extension.toLowerCase()) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
                // A thumbnail needs a finished download with a non-empty path; otherwise the row
                // falls back to the generic image icon.
                if (item.isCompleted() && item.getFilePath() != null && !item.getFilePath().isEmpty()) {
                    holder.fileThumbnail.setVisibility(View.VISIBLE);
                    holder.fileIcon.setVisibility(View.GONE);
                    loadImageThumbnail(holder.fileThumbnail, item.getFilePath());
                } else {
                    holder.fileThumbnail.setVisibility(View.GONE);
                    holder.fileIcon.setVisibility(View.VISIBLE);
                    holder.fileIcon.setImageResource(R.drawable.ic_file_image);
                }
                break;

            case "mp4":
            case "avi":
            case "mov":
                if (item.isCompleted() && item.getFilePath() != null && !item.getFilePath().isEmpty()) {
                    holder.fileThumbnail.setVisibility(View.VISIBLE);
                    holder.fileIcon.setVisibility(View.GONE);
                    loadVideoThumbnail(holder.fileThumbnail, item.getFilePath());
                } else {
                    holder.fileThumbnail.setVisibility(View.GONE);
                    holder.fileIcon.setVisibility(View.VISIBLE);
                    holder.fileIcon.setImageResource(R.drawable.ic_file_video);
                }
                break;

            case "psd":
                if (item.isCompleted() && item.getFilePath() != null && !item.getFilePath().isEmpty()) {
                    holder.fileThumbnail.setVisibility(View.VISIBLE);
                    holder.fileIcon.setVisibility(View.GONE);
                    loadPSDThumbnail(holder.fileThumbnail, item.getFilePath());
                } else {
                    holder.fileThumbnail.setVisibility(View.GONE);
                    holder.fileIcon.setVisibility(View.VISIBLE);
                    holder.fileIcon.setImageResource(R.drawable.ic_func_psd);
                }
                break;

            // Archives and any unlisted extension never get a thumbnail, only a fixed icon.
            case "zip":
            case "rar":
            case "7z":
                holder.fileThumbnail.setVisibility(View.GONE);
                holder.fileIcon.setVisibility(View.VISIBLE);
                holder.fileIcon.setImageResource(R.drawable.ic_file_zip);
                break;

            default:
                holder.fileThumbnail.setVisibility(View.GONE);
                holder.fileIcon.setVisibility(View.VISIBLE);
                holder.fileIcon.setImageResource(R.drawable.ic_file_unknown);
                break;
        }


        // Shows the overlay only once some progress exists, so 0% keeps it hidden here, although
        // updateDownloadProgress later shows it for every unfinished item. downloadPercentage is
        // only ever set here.
        if (!item.isCompleted() && item.getProgress() > 0) {
            holder.downloadProgressOverlay.setVisibility(View.VISIBLE);
            holder.progressPercentage.setText(item.getProgress() + "%");
            holder.downloadPercentage.setText(item.getProgress() + "%");

        }
    }

    /**
     * Checks the cache on the main thread. On a miss, a background task decodes a downscaled
     * bitmap, stores it in the cache and posts it to the view if the view still shows the same
     * path.
     */
    private void loadImageThumbnail(ImageView imageView, String imagePath) {
        // 使用缓存加载缩略图
        if (thumbnailCache.containsKey(imagePath)) {
            // A hit is applied right away on the calling thread, so no tag check is needed.
            imageView.setImageBitmap(thumbnailCache.get(imagePath));
            return;
        }

        // 使用后台线程加载图片缩略图，加载期间不显示复用前的旧图
        imageView.setImageDrawable(null);
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                String path = params[0];
                try {
                    // 解码缩略图而不是原图
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, this decode reads only outWidth and outHeight
                    // and allocates no pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    // The smaller of the two rounded ratios is used, so the shorter side stays
                    // near 80px. A 4000x3000 image gives min(round(37.5) = 38, round(50) = 50) =
                    // 38, while a 100x60 image gives min(round(1.25), round(0.75)) = 1, which is
                    // full size.
                    options.inSampleSize = options.outHeight > 80 || options.outWidth > 80
                            ? Math.min(Math.round(options.outHeight / 80.0f), Math.round(options.outWidth / 80.0f)) : 1;
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                    // Written from the background thread; thumbnailCache is a synchronized map, so
                    // this put and the main-thread reads don't collide.
                    thumbnailCache.put(path, bitmap);
                    return bitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The tag was set to the row's file path in setFileIcon. If the holder was rebound
                // to another file while decoding, the tags differ and the bitmap is only cached,
                // not drawn.
                if (bitmap != null && imageView != null && imagePath.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.execute(imagePath);
    }

    /**
     * Sets only a fixed video icon in the thumbnail view; no frame is extracted.
     */
    private void loadVideoThumbnail(ImageView imageView, String videoPath) {
        imageView.setImageResource(R.drawable.ic_file_video);
    }

    /**
     * Sets only a fixed PSD icon; the file is not read.
     */
    private void loadPSDThumbnail(ImageView imageView, String psdPath) {
        imageView.setImageResource(R.drawable.ic_func_psd);
    }


    /**
     * Finished items show open and send and hide the progress area. Unfinished items show cancel,
     * progress, speed, byte counts, remaining time and the overlay.
     */
    private void updateDownloadProgress(DownloadViewHolder holder, DownloadManager.DownloadItem item) {
        if (item.isCompleted()) {
            holder.downloadInfoContainer.setVisibility(View.GONE);
            holder.btnOpen.setVisibility(View.VISIBLE);
            holder.btnSend.setVisibility(View.VISIBLE);
            holder.btnDelete.setVisibility(View.GONE);
            holder.btnCancelDownload.setVisibility(View.GONE);
            holder.downloadProgressOverlay.setVisibility(View.GONE);
        } else {
            holder.downloadInfoContainer.setVisibility(View.VISIBLE);
            holder.btnOpen.setVisibility(View.GONE);
            holder.btnSend.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);
            holder.btnCancelDownload.setVisibility(View.VISIBLE);
            holder.downloadProgress.setProgress(item.getProgress());
            holder.downloadSpeed.setText(item.getDownloadSpeed());

            long downloadedSize = item.getBytesRead();
            long fileSize = item.getFileSize();

            // A total of zero or less is treated as unknown, so only the downloaded amount is
            // formatted, for example "1.5KB / 未知大小".
            if (fileSize <= 0) {
                holder.downloadedSize.setText(formatFileSize(downloadedSize) + " / 未知大小");
            } else {
                holder.downloadedSize.setText(formatFileSize(downloadedSize) + " / " + formatFileSize(fileSize));
            }

            holder.remainingTime.setText(item.getRemainingTime());

            holder.downloadProgressOverlay.setVisibility(View.VISIBLE);
            holder.progressPercentage.setText(item.getProgress() + "%");
        }
    }

    /**
     * Uses 1024-based steps with one decimal and keeps the unit as the largest one the value
     * reaches: 500 gives "500B", 1536 gives "1.5KB" and 5242880 gives "5.0MB". String.format uses
     * the default locale, so the decimal separator can vary.
     */
    static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1fKB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1fMB", bytes / (1024.0 * 1024.0));
        } else {
            return String.format("%.1fGB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }

    /**
     * Looks up every row view once at creation so binding does not repeat findViewById; any id
     * missing from item_file leaves its field null.
     */
    public static class DownloadViewHolder extends RecyclerView.ViewHolder {
        ImageView fileThumbnail, fileIcon;
        TextView fileName, fileDate, fileSize, progressPercentage, downloadPercentage, fileCategory;
        View downloadProgressOverlay, downloadInfoContainer;
        LinearProgressIndicator downloadProgress;
        TextView downloadSpeed, downloadedSize, remainingTime;
        ImageView btnSend, btnDelete, btnMore, btnOpen, btnCancelDownload, multiSelectCheck;

        public DownloadViewHolder(View itemView) {
            super(itemView);
            fileThumbnail = itemView.findViewById(R.id.file_thumbnail);
            fileName = itemView.findViewById(R.id.file_name);
            fileIcon = itemView.findViewById(R.id.file_icon);
            fileDate = itemView.findViewById(R.id.file_date);
            fileSize = itemView.findViewById(R.id.file_size);
            fileCategory = itemView.findViewById(R.id.file_category);
            downloadInfoContainer = itemView.findViewById(R.id.download_info_container);
            downloadProgress = itemView.findViewById(R.id.download_progress);
            downloadSpeed = itemView.findViewById(R.id.download_speed);
            downloadedSize = itemView.findViewById(R.id.downloaded_size);
            remainingTime = itemView.findViewById(R.id.download_time_remaining);
            downloadPercentage = itemView.findViewById(R.id.download_percentage);
            downloadProgressOverlay = itemView.findViewById(R.id.download_progress_overlay);
            progressPercentage = itemView.findViewById(R.id.download_progress_text);
            btnSend = itemView.findViewById(R.id.btn_send_file);
            btnDelete = itemView.findViewById(R.id.btn_delete_file);
            btnOpen = itemView.findViewById(R.id.btn_open_file);
            btnCancelDownload = itemView.findViewById(R.id.btn_cancel_download);
            multiSelectCheck = itemView.findViewById(R.id.multi_select_check);
        }
    }

}
