package ru.zalletix.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static device.Device.dialog;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
        /**
         * The scanner's broadcast action, the same string Device.press sends for scan:; the last
         * test checks that no receiver for it remains after pause.
         */
        private static final String DECODE = "android.intent.ACTION_DECODE_DATA";

        @After public void forgetDayFile() { System.clearProperty("day"); }

        private static Device start(String... settings) throws Exception { return new Device().start(settings); }
        /**
         * Throws on an empty list, so tests that expect nothing started check started.isEmpty()
         * instead.
         */
        private static Intent lastStarted(Device d) { return d.started.get(d.started.size() - 1); }
        private static EditText field() { return Device.field(dialog()); }
        /**
         * Advances the main looper's clock by ms and runs what falls due, which is how the
         * periodic status refresh and delayed dialog rebuilds get to run.
         */
        private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

        @Test public void showsBundledPageWithBridge() throws Exception {
                Device d = start();
                assertEquals("file:///android_asset/index.html", shadowOf(d.web).getLastLoadedUrl());
                assertTrue(d.web.getSettings().getJavaScriptEnabled() && d.web.getSettings().getBlockNetworkLoads());
                // The client answers true, keeping the page where it is, even when handed a null
                // request.
                assertTrue(shadowOf(d.web).getWebViewClient().shouldOverrideUrlLoading(d.web, (WebResourceRequest) null));
                assertNotNull(shadowOf(d.web).getJavascriptInterface("Home"));
        }

        @Test public void statusFollowsNetworkAndBatteryEveryTick() throws Exception {
                Device d = start("network=cellular", "battery=101");
                // At start the night flag is false, cellular shows as Моб. сеть, and battery 101
                // shows as a dash, while 0 later shows as 0%.
                assertEquals("window.refresh && refresh(false,\"Моб. сеть\",\"—\")", d.js.get(0));
                // For the checks below to pass, each 2500 ms window must let a tick run with the
                // new network; capacity 0 stays set for all three.
                d.network("other"); shadowOf(d.app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 0); idle(2500);
                d.network("none"); idle(2500);
                d.network("cellular+wifi"); idle(2500);
                // Checked with contains because the number of ticks per window isn't fixed: other
                // gives Сеть, none Без сети, and cellular+wifi gives Wi-Fi, so Wi-Fi wins over
                // cellular.
                for (String s : new String[]{"Сеть\",\"0%", "Без сети\",\"0%", "Wi-Fi\",\"0%"}) assertTrue(s, d.js.contains("window.refresh && refresh(false,\"" + s + "\")"));
        }

        @Test public void dayFromProviderReachesPageAndChat() throws Exception {
                Device d = start();
                assertEquals("window.showDay && showDay({\"authorized\":true,\"routes\":3,\"closed\":14,\"total\":20,\"pending\":2,\"signedIn\":1,\"day\":\"2026-12-18\",\"syncedAt\":\"08:40\"})", d.js.get(1));
                d.press("chat");
                // Chat opens the main app's chat screen and carries the row's day as the day
                // extra.
                assertEquals("#Intent;action=ru.zalletix.miniapp.OPEN_HOME_SCREEN;launchFlags=0x14000000;component=ru.zalletix.miniapp/.MainActivity;S.screen=chat;S.day=2026-12-18;end", lastStarted(d).toUri(0));
        }

        @Test public void onlySessionAuthorizedOneAuthorizesAndMissingColumnKeepsEarlierKeys() throws Exception {
                File f = File.createTempFile("day", ".properties"); f.deleteOnExit();
                // sessionAuthorized=2 and no closed column: the page gets authorized false and
                // routes 3, so only 1 authorizes, and keys after the missing closed column, day
                // included, are dropped.
                Files.writeString(f.toPath(), "sessionAuthorized=2\nroutes=3\nday=2026-12-18\n"); System.setProperty("day", f.getPath());
                Device d = start();
                assertEquals("window.showDay && showDay({\"authorized\":false,\"routes\":3})", d.js.get(1));
                d.press("chat");
                assertTrue(d.started.isEmpty());
        }

        @Test public void resumeDropsAuthorizationAndLocksArticle() throws Exception {
                Device d = start();
                // After pause and resume the page is locked and chat starts nothing, so the
                // authorization read at start doesn't survive the resume.
                d.controller.pause().resume();
                assertTrue(d.js.contains("document.querySelector('article').classList.add('locked')"));
                d.press("chat");
                assertTrue(d.started.isEmpty());
        }

        @Test public void withoutRowOnlyWifiAndSigninAct() throws Exception {
                // An unreadable file makes the provider answer a cursor with no columns and no
                // rows, which reaches the page as an empty object.
                System.setProperty("day", "missing.properties");
                Device d = start("location=granted");
                assertEquals("window.showDay && showDay({})", d.js.get(1));
                // Without a row these buttons, theme included, start nothing and open no dialog,
                // while signin and wifi still act.
                for (String id : new String[]{"chat", "zalletix", "settings", "queue", "theme"}) d.press(id);
                assertTrue(d.started.isEmpty()); assertNull(dialog());
                d.press("signin");
                // Sign-in needs no day: its intent ends at the screen extra.
                assertTrue(lastStarted(d).toUri(0).endsWith("component=ru.zalletix.miniapp/.MainActivity;S.screen=signin;end"));
                d.press("wifi");
                assertEquals("Wi-Fi", shadowOf(dialog()).getTitle());
        }

        @Test public void shortcutsLaunchTheirAppsAndUnknownIdDoesNothing() throws Exception {
                Device d = start();
                // The six known ids start one intent each in press order and nothing starts none;
                // app shortcuts go by package, phone and camera by action, messages by a selector
                // with the messaging category.
                for (String id : new String[]{"zalletix", "photos", "onec", "phone", "camera", "sms", "nothing"}) d.press(id);
                assertEquals("ru.zalletix.miniapp", d.started.get(0).getPackage());
                assertEquals("org.fossify.gallery", d.started.get(1).getPackage());
                assertEquals("com.e1c.mobile", d.started.get(2).getPackage());
                assertEquals(Intent.ACTION_DIAL, d.started.get(3).getAction());
                assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, d.started.get(4).getAction());
                assertTrue(d.started.get(5).getSelector().hasCategory(Intent.CATEGORY_APP_MESSAGING));
                assertEquals(6, d.started.size()); assertNull(dialog());
        }

        @Test public void shortcutsReportMissingOrUnopenableApps() throws Exception {
                // An empty installed list overrides the default, so no package resolves and photos
                // reports the app as missing.
                Device d = start("installed=");
                d.press("photos");
                assertEquals("Приложение не установлено", ShadowToast.getTextOfLatestToast());
                // checkActivities(true) makes Robolectric's startActivity throw when no activity
                // handles the intent, so the dial intent fails and the failure toast shows instead
                // of a crash.
                shadowOf(d.app).checkActivities(true);
                d.press("phone");
                assertEquals("Не удалось открыть приложение", ShadowToast.getTextOfLatestToast());
        }

        @Test public void navigatorFallsBackToMapsInBrowser() throws Exception {
                Device d = start();
                // Without the navigator package a dialog offers the routes page in the browser
                // through ACTION_VIEW; once the package is installed the same press starts it
                // directly.
                d.press("navigator");
                d.press("tap:Открыть Карты");
                assertEquals(Intent.ACTION_VIEW, lastStarted(d).getAction());
                assertEquals("https://yandex.ru/maps/?mode=routes", lastStarted(d).getDataString());
                d.install("ru.yandex.yandexnavi");
                d.press("navigator");
                assertEquals("ru.yandex.yandexnavi", lastStarted(d).getPackage());
        }

        @Test public void themeFlipsNightFlagAndRefreshesAtOnce() throws Exception {
                Device d = start();
                d.press("theme");
                // The refresh with night true comes at once, without a tick; the second press's
                // refresh lands at index 4, not 3, so the first press pushed one more script after
                // its refresh.
                assertEquals("window.refresh && refresh(true,\"Wi-Fi\",\"76%\")", d.js.get(2));
                d.press("theme");
                assertEquals("window.refresh && refresh(false,\"Wi-Fi\",\"76%\")", d.js.get(4));
        }

        @Test public void wifiOpensEitherWayConnectedFirstAndConnectsAnother() throws Exception {
                // With answer=deny the permission request is refused, yet the list still opens,
                // connected network first and marked Подключено.
                Device d = start("answer=deny");
                d.press("wifi");
                assertNotNull(shadowOf(d.activity).getLastRequestedPermission());
                assertArrayEquals(new CharSequence[]{"Office  ·  Подключено", "Depot", "Home"}, shadowOf(dialog()).getItems());
                // Tapping the connected network only toasts; tapping another saved one enables it,
                // and the last enabled id maps back to the Home configuration.
                d.press("tap:Office");
                assertEquals("Сеть уже подключена", ShadowToast.getTextOfLatestToast());
                d.press("wifi");
                d.press("tap:Home");
                assertEquals("Запрошено подключение", ShadowToast.getTextOfLatestToast());
                WifiManager wm = d.app.getSystemService(WifiManager.class);
                assertEquals("\"Home\"", shadowOf(wm).getWifiConfiguration(shadowOf(wm).getLastEnabledNetwork().first).SSID);
                d.press("wifi");
                // Adding a network asks for the same PIN that opens settings, and only then opens
                // the Wi-Fi settings screen.
                d.press("tap:Добавить сеть · PIN");
                d.press("type:24680135");
                assertEquals(Settings.ACTION_WIFI_SETTINGS, lastStarted(d).getAction());
        }

        @Test public void wifiOffOffersToEnableAndRebuildsList() throws Exception {
                Device d = start("wifi=off", "location=granted");
                d.press("wifi");
                // With Wi-Fi off the dialog has a message and no list; Включить turns it on and
                // 1.6 s later the dialog is rebuilt with the list.
                assertEquals("Wi-Fi выключен", shadowOf(dialog()).getMessage());
                assertNull(dialog().getListView());
                d.press("tap:Включить"); idle(1600);
                assertEquals("Office  ·  Подключено", shadowOf(dialog()).getItems()[0]);
        }

        @Test public void wifiWithoutSavedNetworksSaysSo() throws Exception {
                start("saved=", "location=granted").press("wifi");
                assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Список сохранённых сетей недоступен."));
        }

        @Test public void scannerTakesStringOrBytesUpToLengthAndIgnoresBlankOrLong() throws Exception {
                Device d = start();
                d.press("scanner");
                d.press("scan:4601234567890");
                assertEquals("4601234567890", field().getText().toString());
                byte[] code = "0123456789".getBytes();
                // With an empty barcode_string the bytes are used, cut to the length extra: 4 of
                // 10 bytes gives 0123. idle(0) delivers the broadcast.
                d.app.sendBroadcast(new Intent(DECODE).putExtra("barcode_string", "").putExtra("barcode", code).putExtra("length", 4)); idle(0);
                assertEquals("0123", field().getText().toString());
                // A blank scan and a 301-character one are both ignored, so the field keeps 0123.
                d.press("scan:   ");
                d.press("scan:" + "7".repeat(301));
                assertEquals("0123", field().getText().toString());
        }

        @Test public void settingsOpenBehindPinAndFiveWrongBlockAMinute() throws Exception {
                Device d = start();
                d.press("settings");
                // Three digits fail the length check and don't count as a wrong PIN: counted, they
                // and the four wrong PINs below would make five and block the correct one.
                d.press("type:123");
                assertEquals("Введите 8 цифр", field().getError());
                for (int n = 0; n < 4; n++) d.press("type:11111111");
                assertEquals("Неверный PIN", field().getError());
                d.press("type:24680135");
                assertEquals(Settings.ACTION_SETTINGS, lastStarted(d).getAction());
                assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, lastStarted(d).getFlags());
                // The correct PIN resets the count: four more wrong keep the dialog open and the
                // fifth closes it with the block toast.
                d.press("settings");
                for (int n = 0; n < 4; n++) d.press("type:11111111");
                assertNotNull(dialog());
                d.press("type:11111111");
                assertNull(dialog());
                assertEquals("Пять ошибок. Повторите через минуту", ShadowToast.getTextOfLatestToast());
                // Within the minute settings shows only a toast and no dialog.
                d.press("settings");
                assertNull(dialog());
                assertEquals("Повторите через минуту", ShadowToast.getTextOfLatestToast());
        }

        @Test public void queueDialogOpensMainApp() throws Exception {
                Device d = start();
                d.press("queue");
                assertEquals("Очередь отправки", shadowOf(dialog()).getTitle());
                d.press("tap:Открыть ХОЛЗ");
                assertEquals("ru.zalletix.miniapp", lastStarted(d).getPackage());
        }

        @Test public void backAndHomeOnlyCloseDialogAndLeavingStopsAll() throws Exception {
                Device d = start();
                d.press("scanner");
                d.press("back");
                assertNull(dialog()); assertFalse(d.activity.isFinishing());
                d.press("queue");
                // A home intent while the activity runs closes the queue dialog just as back
                // closed the scanner one, without finishing the activity.
                d.controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
                assertNull(dialog());
                d.press("scanner");
                d.controller.pause();
                int pushed = d.js.size();
                // Five seconds after pause no script is pushed, the dialog is gone and the scanner
                // receiver is unregistered.
                idle(5000);
                assertEquals(pushed, d.js.size()); assertNull(dialog());
                assertTrue(shadowOf(d.app).getReceiversForIntent(new Intent(DECODE)).isEmpty());
        }
}
