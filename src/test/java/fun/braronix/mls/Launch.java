/*
 * Each test builds one activity through Robolectric's full lifecycle setup and passes it to show.
 * show idles the main looper, draws the decor view into a bitmap of the view's own size, saves it
 * as a PNG named by the caller, then hands the tree to print. print recurses depth first, so the
 * output follows the layout's nesting, two spaces deeper per level.
 */
package fun.braronix.mls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import fun.braronix.mls.activitys.GeneralWebviewActivity;
import fun.braronix.mls.activitys.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a screen the way Android does (the host's part only), writes target/<screen>.png and prints
 * what the screen holds. Run through the README's commands; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void mainActivity() throws Exception {
        show(Robolectric.buildActivity(MainActivity.class).setup().get(), "main");
    }

    @Test
    public void generalWebview() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeneralWebviewActivity.class);
        // The url system property is optional; without it the intent has no url extra.
        if (System.getProperty("url") != null) {
            intent.putExtra("url", System.getProperty("url"));
        }
        show(Robolectric.buildActivity(GeneralWebviewActivity.class, intent).setup().get(), "general_webview");
    }

    private static void show(Activity activity, String name) throws Exception {
        // Idling first runs work the activity posted during setup, so the picture and the printed
        // tree show its settled state.
        shadowOf(activity.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")");
        print(root, "");
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        // Only ids whose top byte is 0x7f, the app's own resources, are looked up by name; NO_ID
        // (-1, so -1 >>> 24 is 0xff) and framework ids get no name.
        if ((view.getId() >>> 24) == 0x7f) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof WebView) {
            line += " url=" + ((WebView) view).getUrl();
        }
        if (view.isSelected()) {
            line += " [selected]";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
