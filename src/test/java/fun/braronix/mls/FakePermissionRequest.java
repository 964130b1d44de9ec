package fun.braronix.mls;

import android.net.Uri;
import android.webkit.PermissionRequest;

/** A page's permission request as the WebView hands it to the app; remembers the answer. */
class FakePermissionRequest extends PermissionRequest {
    Boolean granted;

    @Override
    public Uri getOrigin() {
        return Uri.parse("https://portal.example");
    }

    @Override
    public String[] getResources() {
        return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
    }

    @Override
    public void grant(String[] resources) {
        granted = true;
    }

    @Override
    public void deny() {
        granted = false;
    }
}
