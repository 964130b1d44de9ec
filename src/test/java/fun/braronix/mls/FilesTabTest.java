/*
 * Runs the files tab of MainActivity under Robolectric against real files written into the
 * emulated public Download folder, then reads what the RecyclerView shows. Each test writes files
 * with put, opens the activity through openTheTab with the open_files_tab extra, and calls settle
 * after each action so main-looper work posted by the screen runs before the assertions. Helpers
 * read row names, pick items from the latest AlertDialog and unwrap chooser intents. They share
 * the activity and list fields that openTheTab sets, so openTheTab must run before any of them.
 * The tests cover listing, thumbnails, search and sort, single-file and multi-file actions, and a
 * live download.
 */
package fun.braronix.mls;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import fun.braronix.mls.activitys.MainActivity;
import fun.braronix.mls.download_core.DownloadListAdapter;
import fun.braronix.mls.download_core.DownloadManager;
import fun.braronix.mls.download_core.DownloadManagerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give a 1000dp-tall window so every row in these tests is laid out;
 * findViewHolderForAdapterPosition returns null for a row that is not laid out, and the helpers
 * below would dereference that null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class FilesTabTest {

    /**
     * Robolectric's emulated public Download folder; every file the tests write and every path
     * they expect hangs off it.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    /**
     * The app's own subfolder inside Download; files outside it, such as those under muban, are
     * written beside it.
     */
    private final File root = new File(downloads, "梦灵山");
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Runs before anything else so that state an earlier test left in singletons cannot leak
        // into this one.
        TestSupport.resetSingletons();
        // Granted ahead of time so the activity finds the notification permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // On a device the public Download folder lies in external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // FileProvider keeps the roots it read first; each test has other folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Writes data to a path relative to Download, creating the parent folders, and backdates its
     * modification time; minutesAgo 3 sets it 180000 ms before now, and the date sort follows
     * these ages.
     */
    private File put(String path, byte[] data, long minutesAgo) throws Exception {
        File file = new File(downloads, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60_000);
        return file;
    }

    /**
     * Writes five files: three inside 梦灵山 (at its top level, in 图片 and in 压缩包), model.psd directly
     * under muban, and skip.txt one level deeper in muban/inner; the tests expect the first four
     * to be listed and skip.txt to be left out. Sizes of 10 bytes, the PNG's length, 3000 and 5
     * bytes, with ages of 1 to 4 minutes, give a different order for each sort.
     */
    private void putFilesAndOpenTheTab() throws Exception {
        put("梦灵山/readme.txt", new byte[10], 1);
        put("梦灵山/图片/photo.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_file_image.png")), 2);
        put("梦灵山/压缩包/pack.zip", new byte[3000], 3);
        put("muban/model.psd", new byte[5], 4);
        put("muban/inner/skip.txt", new byte[1], 5);
        openTheTab();
    }

    private void openTheTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_files_tab", true);
        // setup() drives create, start, resume and visible, so the views exist and are laid out
        // before the lookup.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.download_recycler_view);
        settle();
    }

    /**
     * Advances the fake main-looper clock by 100 ms and runs everything posted in that window,
     * such as adapter updates after a click.
     */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Settles first so pending list changes are applied, then reads each row's file_name text in
     * adapter order; the result therefore reflects the current sort and filter.
     */
    private List<String> names() {
        settle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    /**
     * Looks the name up in a freshly read list so the position is current; an absent name gives -1
     * and a null view holder.
     */
    private View row(String name) {
        return list.findViewHolderForAdapterPosition(names().indexOf(name)).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the item at index through the ListView so the dialog's click listener runs as it
     * would for a tap. On the row dialog the tests use 0 for open, 1 for share, 2 for delete and 3
     * for multi-select; on the multi-select action dialog they use 1 for share and 2 for delete.
     */
    private void choose(int index) {
        ListView items = latestDialog().getListView();
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        settle();
    }

    /**
     * Presses the positive button; the delete tests need this step before any file is removed.
     */
    private void confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Consumes the next started activity, checks that it is a chooser, and returns the intent in
     * EXTRA_INTENT so the test can inspect the actual view or share request.
     */
    private Intent chooserTarget() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void listsFilesWithDetailsIconsAndThumbnails() throws Exception {
        putFilesAndOpenTheTab();
        List<String> shown = names();
        // Sorted here because this test checks which files appear, not in what order.
        shown.sort(null);
        assertEquals(Arrays.asList("model.psd", "pack.zip", "photo.png", "readme.txt"), shown);
        assertEquals(View.GONE, activity.findViewById(R.id.empty_state).getVisibility());
        assertEquals("保存位置：Download/梦灵山", ((TextView) activity.findViewById(R.id.tv_save_path)).getText().toString());

        View pack = row("pack.zip");
        // 3000 bytes divided by 1024 is about 2.93, shown with one decimal as 2.9KB.
        assertEquals("2.9KB", text(pack, R.id.file_size));
        assertEquals("压缩包", text(pack, R.id.file_category));
        // getCreatedFromResId tells which drawable resource the icon was inflated from.
        assertEquals(R.drawable.ic_file_zip, shadowOf(((ImageView) pack.findViewById(R.id.file_icon)).getDrawable()).getCreatedFromResId());
        // model.psd lies under muban, outside 梦灵山, yet it is listed and gets the 模板 category.
        assertEquals("模板", text(row("model.psd"), R.id.file_category));
        assertEquals(View.VISIBLE, pack.findViewById(R.id.btn_open_file).getVisibility());

        ImageView thumbnail = row("photo.png").findViewById(R.id.file_thumbnail);
        // The thumbnail appears asynchronously, so the test polls until a drawable is set.
        TestSupport.waitFor(() -> thumbnail.getDrawable() != null);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());

        activity.findViewById(R.id.tv_open_folder).performClick();
        // The open-folder link starts an intent with the system's VIEW_DOWNLOADS action.
        assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aReusedRowShowsOnlyTheThumbnailOfItsOwnFile() throws Exception {
        // Opens the tab with no files, only to obtain a RecyclerView that can serve as the parent
        // for the view holders created directly below.
        openTheTab();
        List<DownloadManager.DownloadItem> images = new ArrayList<>();
        for (String[] image : new String[][]{{"small.png", "ic_file_image.png"}, {"large.png", "ic_file_action_open.png"}}) {
            File file = put("梦灵山/图片/" + image[0], Files.readAllBytes(Paths.get("src/main/res/drawable/" + image[1])), 1);
            // Each item is built by hand as completed, pointing at the written file and carrying a
            // png extension, so the adapter treats it as a finished image.
            DownloadManager.DownloadItem item = new DownloadManager.DownloadItem(image[0], "", "");
            item.setCompleted(true);
            item.setFilePath(file.getAbsolutePath());
            item.setFileExtension("png");
            images.add(item);
        }
        // A separate adapter is bound manually so the test controls exactly which item each holder
        // shows and when.
        DownloadListAdapter adapter = new DownloadListAdapter(images, null);
        DownloadListAdapter.DownloadViewHolder reused = adapter.createViewHolder(list, 0);
        ImageView thumbnail = reused.itemView.findViewById(R.id.file_thumbnail);
        adapter.bindViewHolder(reused, 0);
        // Waits for small.png's thumbnail so the row starts in a decoded state before it is
        // rebound.
        TestSupport.waitFor(() -> thumbnail.getDrawable() != null);

        // the row is bound to large.png, then to small.png again before large.png is decoded
        adapter.bindViewHolder(reused, 1);
        // Rebinding clears the old picture at once, so small.png's thumbnail does not stay on a
        // row that now shows large.png.
        assertNull(thumbnail.getDrawable());
        adapter.bindViewHolder(reused, 0);
        // A second holder is bound to large.png; waiting for its thumbnail ensures large.png's
        // decode has finished, so any late result aimed at the reused row would have arrived by
        // then.
        DownloadListAdapter.DownloadViewHolder other = adapter.createViewHolder(list, 0);
        ImageView otherThumbnail = other.itemView.findViewById(R.id.file_thumbnail);
        adapter.bindViewHolder(other, 1);
        TestSupport.waitFor(() -> otherThumbnail.getDrawable() != null);
        // The two source images decode to widths 64 and 48, so the width tells which file a
        // thumbnail came from; the reused row must hold the 48-wide picture of small.png.
        assertEquals(64, ((BitmapDrawable) otherThumbnail.getDrawable()).getBitmap().getWidth());
        assertEquals(48, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void emptyStateShowsWithoutFiles() {
        openTheTab();
        // With no files written, the empty-state view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void searchFiltersAndTheMenuSorts() throws Exception {
        putFilesAndOpenTheTab();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Uppercase PA matches pack.zip only, which shows the filter ignores case; photo.png,
        // model.psd and readme.txt contain no pa.
        search.setQuery("PA", false);
        assertEquals(Arrays.asList("pack.zip"), names());
        search.setQuery("", false);
        assertEquals(4, names().size());

        // The name sort is ascending.
        toolbar.getMenu().performIdentifierAction(R.id.action_sort_by_name, 0);
        assertEquals(Arrays.asList("model.psd", "pack.zip", "photo.png", "readme.txt"), names());
        // The size sort puts the largest first: 3000 bytes, then the PNG, then 10 and 5 bytes.
        toolbar.getMenu().performIdentifierAction(R.id.action_sort_by_size, 0);
        assertEquals(Arrays.asList("pack.zip", "photo.png", "readme.txt", "model.psd"), names());
        // The date sort puts the newest first: 1, 2, 3, then 4 minutes ago.
        toolbar.getMenu().performIdentifierAction(R.id.action_sort_by_date, 0);
        assertEquals(Arrays.asList("readme.txt", "photo.png", "pack.zip", "model.psd"), names());
    }

    @Test
    public void actionDialogOpensSharesAndDeletesAfterConfirming() throws Exception {
        putFilesAndOpenTheTab();
        // Tapping a row opens its action dialog, where index 0 opens the file.
        row("pack.zip").performClick();
        choose(0);
        Uri opened = chooserTarget().getParcelableExtra(Intent.EXTRA_STREAM);
        // The file reaches the other app under the app's FileProvider authority.
        assertEquals("fun.braronix.mls.fileprovider", opened.getAuthority());

        row("model.psd").performClick();
        choose(1);
        Intent shared = chooserTarget();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Opening a stream on the shared content URI checks that the provider actually serves the
        // file.
        assertNotNull(activity.getContentResolver().openInputStream(shared.getParcelableExtra(Intent.EXTRA_STREAM)));

        row("readme.txt").performClick();
        choose(2);
        // Choosing delete removes nothing by itself; the file stays until the confirm dialog's
        // positive button is pressed.
        assertTrue(new File(root, "readme.txt").exists());
        confirm();
        assertFalse(new File(root, "readme.txt").exists());
        // The row also leaves the list, so three remain.
        assertEquals(3, names().size());
        assertFalse(names().contains("readme.txt"));
    }

    @Test
    public void multiSelectSelectsSharesLeavesOnBackAndDeletes() throws Exception {
        putFilesAndOpenTheTab();
        View actions = activity.findViewById(R.id.layout_multi_actions);
        TextView title = activity.findViewById(R.id.tv_multi_title);
        row("readme.txt").performClick();
        choose(3);
        assertEquals(View.VISIBLE, actions.getVisibility());

        // In multi-select mode a tap toggles a row: readme.txt and pack.zip get selected, and
        // photo.png is selected and then cleared, which gives a count of 2.
        row("readme.txt").performClick();
        row("pack.zip").performClick();
        row("photo.png").performClick();
        row("photo.png").performClick();
        assertEquals("已选 2 项", title.getText().toString());
        // The multi-select action opens its own dialog, where index 1 shares all the selected
        // files in one ACTION_SEND_MULTIPLE intent.
        activity.findViewById(R.id.tv_multi_action).performClick();
        choose(1);
        Intent shared = chooserTarget();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals(2, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // The first back press only leaves multi-select mode; the second sends the task to the
        // home screen without finishing the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, actions.getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());

        // Multi-select is entered again from model.psd, and select-all covers all four rows,
        // including the one under muban.
        row("model.psd").performClick();
        choose(3);
        activity.findViewById(R.id.tv_select_all).performClick();
        assertEquals("已选 4 项", title.getText().toString());
        activity.findViewById(R.id.tv_multi_action).performClick();
        // Index 2 deletes; after confirming, every file is gone from both disk and list, the empty
        // state returns and multi-select ends.
        choose(2);
        confirm();
        assertEquals(0, names().size());
        assertFalse(new File(downloads, "muban/model.psd").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());
        assertEquals(View.GONE, actions.getVisibility());
    }

    @Test
    public void runningDownloadShowsALiveRowThatCancelsOrBecomesTheFile() throws Exception {
        HttpServer server = TestSupport.startServer();
        // The local server sends 100000 bytes in 100 chunks of 1000. For live.mp4 it sleeps 20 ms
        // per chunk, about 2 s in total, so that download is still running while the test inspects
        // and cancels it; every other path streams without pause.
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().equals("/live.mp4");
            exchange.sendResponseHeaders(200, 100_000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(slow ? 20 : 0);
                }
            } catch (Exception ignored) {
                // the client went away
            }
        });
        // The try ensures server.stop runs even when an assertion fails.
        try {
            openTheTab();
            // Inside this block, downloads names the download adapter and hides the folder field
            // of the same name; root still refers to the folder.
            DownloadManagerAdapter downloads = new DownloadManagerAdapter(activity);
            downloads.startDownload(TestSupport.url(server, "/live.mp4"), "live.mp4", "video/mp4");
            // Waits until the live row exists and its progress text is longer than two characters,
            // so some progress has been drawn.
            TestSupport.waitFor(() -> names().contains("live.mp4") && text(row("live.mp4"), R.id.download_progress_text).length() > 2);
            View live = row("live.mp4");
            assertEquals(View.VISIBLE, live.findViewById(R.id.download_info_container).getVisibility());
            // Cancelling removes the row at once, but the partial file under 视频 is deleted later,
            // which is why its removal is polled.
            live.findViewById(R.id.btn_cancel_download).performClick();
            assertEquals(0, names().size());
            File partial = new File(root, "视频/live.mp4");
            TestSupport.waitFor(() -> !partial.exists());

            // done.zip streams at full speed. Its row must end up as a single entry showing the
            // open button, with no cancel button and with the archive category.
            downloads.startDownload(TestSupport.url(server, "/done.zip"), "done.zip", "application/zip");
            TestSupport.waitFor(() -> names().contains("done.zip") && row("done.zip").findViewById(R.id.btn_open_file).getVisibility() == View.VISIBLE);
            assertEquals(Arrays.asList("done.zip"), names());
            assertEquals(View.GONE, row("done.zip").findViewById(R.id.btn_cancel_download).getVisibility());
            assertEquals("压缩包", text(row("done.zip"), R.id.file_category));
        } finally {
            // stop(0) closes the server at once, without waiting for exchanges still in flight.
            server.stop(0);
        }
    }
}
