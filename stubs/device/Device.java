/*
 * Stand-in for the phone and its user, and the start of the app: a Robolectric run that sets the
 * device from stubs/device.properties, registers the main app's provider stand-in, launches
 * HomeActivity, finishes the page load as a WebView would and then plays each entry of
 * -Dpress=a,b,... (a button id, type:TEXT, scan:TEXT, tap:LABEL, back), printing what the home
 * screen does. The tests use it as their device.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import ru.zalletix.home.HomeActivity;
import ru.zalletix.miniapp.DriverHomeProvider;

@RunWith(RobolectricTestRunner.class)
public class Device {
        private static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        public final Application app = RuntimeEnvironment.getApplication();
        public final List<Intent> started = new ArrayList<>();
        public List<String> js;
        public ActivityController<HomeActivity> controller;
        public HomeActivity activity;
        public WebView web;
        private Properties device;
        private String shownDialog = "";
        private int toasts, printed;
        private ShadowActivity.PermissionsRequest asked;

        @Test public void run() throws Exception {
                start();
                for (String p : System.getProperty("press", "").split(",")) if (!p.isEmpty()) press(p);
        }

        // Each setting key=value replaces the one of stubs/device.properties.
        public Device start(String... settings) throws Exception {
                Properties p = device = new Properties();
                try (Reader r = Files.newBufferedReader(Paths.get("stubs/device.properties"))) { p.load(r); }
                for (String s : settings) p.setProperty(s.split("=")[0], s.split("=", 2)[1]);
                network(p.getProperty("network"));
                shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, Integer.parseInt(p.getProperty("battery")));
                WifiManager wm = app.getSystemService(WifiManager.class);
                WifiInfo info = ShadowWifiInfo.newInstance();
                for (String ssid : p.getProperty("saved", "").split(",")) {
                        if (ssid.isEmpty()) continue;
                        WifiConfiguration c = new WifiConfiguration(); c.SSID = "\"" + ssid + "\"";
                        int id = wm.addNetwork(c);
                        if (ssid.equals(p.getProperty("connected"))) shadowOf(info).setNetworkId(id);
                }
                shadowOf(wm).setConnectionInfo(info);
                wm.setWifiEnabled("on".equals(p.getProperty("wifi")));
                if ("granted".equals(p.getProperty("location"))) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                for (String pkg : p.getProperty("installed", "").split(",")) if (!pkg.isEmpty()) install(pkg);
                Robolectric.setupContentProvider(DriverHomeProvider.class, "ru.zalletix.miniapp.driverhome");
                controller = Robolectric.buildActivity(HomeActivity.class).setup();
                activity = controller.get();
                web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                // Robolectric's WebView runs no script, so the page's own functions never execute;
                // only the text HomeActivity pushes is logged here.
                js = ((PageLog) Shadow.extract(web)).pushed;
                System.out.println("page " + shadowOf(web).getLastLoadedUrl());
                shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
                settle();
                return this;
        }

        public void install(String pkg) {
                ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
                shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
                IntentFilter f = new IntentFilter(Intent.ACTION_MAIN); f.addCategory(Intent.CATEGORY_LAUNCHER);
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
        }

        // wifi, cellular, other or several joined by +; none is no network. The index is the
        // transport's number: cellular 0, wifi 1, other as ethernet 3.
        public void network(String kinds) {
                ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
                NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
                for (String kind : kinds.split("\\+")) if (!kind.equals("none")) shadowOf(nc).addTransportType(Arrays.asList("cellular", "wifi", "bluetooth", "other").indexOf(kind));
                shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), kinds.equals("none") ? null : nc);
        }

        public void press(String p) throws Exception {
                System.out.println("> " + p);
                AlertDialog d = dialog();
                if (p.equals("back")) activity.onBackPressed();
                else if (p.startsWith("type:")) { EditText f = field(d); f.setText(p.substring(5)); f.onEditorAction(EditorInfo.IME_ACTION_DONE); }
                else if (p.startsWith("scan:")) app.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", p.substring(5)));
                else if (p.startsWith("tap:")) tap(d, p.substring(4));
                else { Object home = shadowOf(web).getJavascriptInterface("Home"); Method open = home.getClass().getMethod("open", String.class); open.setAccessible(true); open.invoke(home, p); }
                settle();
        }

        private void tap(AlertDialog d, String label) {
                for (int b : BUTTONS) if (d.getButton(b).getText().toString().equals(label)) { d.getButton(b).performClick(); return; }
                CharSequence[] items = d.getListView() == null ? new CharSequence[0] : shadowOf(d).getItems();
                for (int i = 0; i < items.length; i++) if (items[i].toString().startsWith(label)) { shadowOf(d).clickOnItem(i); return; }
                throw new IllegalArgumentException("nothing to tap: " + label);
        }

        // The dialog on screen, or null.
        public static AlertDialog dialog() { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d != null && d.isShowing() ? d : null; }

        public static EditText field(AlertDialog d) { return d == null || shadowOf(d).getView() == null ? null : (EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0); }

        // Lets the UI thread run, waits for the day read queued on HomeActivity's reader and
        // prints what changed; a permission request is answered as device.properties says.
        private void settle() throws Exception {
                report(); shadowOf(Looper.getMainLooper()).idle(); report();
                Field reader = HomeActivity.class.getDeclaredField("reader"); reader.setAccessible(true);
                ((ExecutorService) reader.get(activity)).submit(() -> { }).get();
                shadowOf(Looper.getMainLooper()).idle(); report();
                ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
                if (r == null || r == asked) return;
                asked = r; System.out.println("permission request " + Arrays.toString(r.requestedPermissions));
                // Unlike Android, which asks the user in a system dialog, the request is answered
                // at once: all requested permissions are granted only when answer=grant, and any
                // other answer or a missing key denies every one before the activity's result
                // callback runs.
                boolean grant = "grant".equals(device.getProperty("answer"));
                if (grant) shadowOf(app).grantPermissions(r.requestedPermissions);
                int[] results = new int[r.requestedPermissions.length]; Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
                shadowOf(Looper.getMainLooper()).idle(); report();
        }

        private void report() {
                for (; printed < js.size(); printed++) System.out.println("js " + js.get(printed));
                if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); System.out.println("toast " + ShadowToast.getTextOfLatestToast()); }
                // Started activities aren't launched: Robolectric only queues their intents, which
                // are drained here into started in order, so no other app runs.
                for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; started.add(i)) System.out.println("start " + i.toUri(0));
                AlertDialog d = dialog();
                String now = d == null ? "" : "dialog " + shadowOf(d).getTitle() + (TextUtils.isEmpty(shadowOf(d).getMessage()) ? "" : " · " + shadowOf(d).getMessage()) + (d.getListView() == null ? "" : " · " + Arrays.toString(shadowOf(d).getItems())) + buttons(d)
                                + (field(d) == null ? "" : " · field \"" + field(d).getText() + "\"" + (field(d).getError() == null ? "" : " error " + field(d).getError()));
                if (!now.equals(shownDialog)) System.out.println(now.isEmpty() ? "dialog closed" : now);
                shownDialog = now;
        }

        private static String buttons(AlertDialog d) {
                String s = "";
                for (int b : BUTTONS) if (d.getButton(b).getVisibility() == View.VISIBLE) s += " [" + d.getButton(b).getText() + "]";
                return s;
        }
}
