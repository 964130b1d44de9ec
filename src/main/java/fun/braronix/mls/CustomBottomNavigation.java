/*
 * Builds a two-item bottom bar (home and files) by inflating a layout into this LinearLayout,
 * where each item has a clickable container, an icon and a label. A click on a container
 * highlights that item through selectItem and then passes its id to the registered listener.
 * Called directly, selectItem only changes the highlight and never notifies the listener.
 * Highlighting first resets both items, then sets the chosen icon's selected state, which drives
 * its selector drawable, and its label color.
 */
package fun.braronix.mls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomBottomNavigation extends LinearLayout {

    private LinearLayout navHomeContainer;
    private LinearLayout navFilesContainer;
    private ImageView navHomeIcon;
    private ImageView navFilesIcon;
    private TextView navHomeText;
    private TextView navFilesText;
    /**
     * Stays null until setOnNavigationItemSelectedListener is called; the click handlers check for
     * null, so clicks before that only move the highlight.
     */
    private OnNavigationItemSelectedListener listener;

    public interface OnNavigationItemSelectedListener {
        void onNavigationItemSelected(int itemId);
    }

    public CustomBottomNavigation(Context context) {
        super(context);
        init(context);
    }

    public CustomBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor ends here. The view lookups must come after inflation because findViewById
     * searches the children that inflation attached to this layout.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custom_bottom_navigation, this, true);
        
        navHomeContainer = findViewById(R.id.nav_home_container);
        navFilesContainer = findViewById(R.id.nav_files_container);
        navHomeIcon = findViewById(R.id.nav_home_icon);
        navFilesIcon = findViewById(R.id.nav_files_icon);
        navHomeText = findViewById(R.id.nav_home_text);
        navFilesText = findViewById(R.id.nav_files_text);

        // 使用selector作为图标，让系统自动处理选中状态
        navHomeIcon.setImageResource(R.drawable.nav_home_selector);
        navFilesIcon.setImageResource(R.drawable.nav_files_selector);

        setListeners();
        
        // 默认选中首页。直接设置而不延迟执行，构建后的 selectItem 调用（例如启动时打开文件Tab）不会被它覆盖。
        // The listener is not notified of it.
        selectItem(R.id.nav_home);
    }

    private void setListeners() {
        navHomeContainer.setOnClickListener(v -> {
            // The highlight is updated before the listener runs, so the listener already sees the
            // new selection.
            selectItem(R.id.nav_home);
            if (listener != null) {
                listener.onNavigationItemSelected(R.id.nav_home);
            }
        });

        navFilesContainer.setOnClickListener(v -> {
            selectItem(R.id.nav_files);
            if (listener != null) {
                listener.onNavigationItemSelected(R.id.nav_files);
            }
        });
    }

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Any id other than nav_home or nav_files leaves both items in their reset, unhighlighted
     * state.
     */
    public void selectItem(int itemId) {
        resetItems();

        if (itemId == R.id.nav_home) {
            // 使用系统selector自动处理选中状态
            navHomeIcon.setSelected(true);
            navHomeText.setTextColor(getResources().getColor(R.color.bottom_nav_selected));
        } else if (itemId == R.id.nav_files) {
            navFilesIcon.setSelected(true);
            navFilesText.setTextColor(getResources().getColor(R.color.bottom_nav_selected));
        }
    }

    /**
     * Clearing both items first means at most one item is highlighted once selectItem returns.
     */
    private void resetItems() {
        // 重置所有selector状态
        navHomeIcon.setSelected(false);
        navFilesIcon.setSelected(false);
        navHomeText.setTextColor(getResources().getColor(R.color.bottom_nav_unselected));
        navFilesText.setTextColor(getResources().getColor(R.color.bottom_nav_unselected));
    }
}
