/*
 * Part of the device stand-in: Robolectric's WebView keeps only the last script, so this shadow
 * also keeps every script that HomeActivity pushes to the page, in order (see robolectric.properties).
 */
package device;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageLog extends ShadowWebView {
        public final List<String> pushed = new ArrayList<>();

        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
                pushed.add(script);
                super.evaluateJavascript(script, callback);
        }
}
