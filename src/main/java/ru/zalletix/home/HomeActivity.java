/*
 * Runs a full-screen WebView home page from bundled assets and turns its button presses into app
 * launches, dialogs and PIN-protected settings screens. The page calls Home.open(id), which is
 * moved to the UI thread and dispatched by action(). While the activity is in front, tick
 * refreshes every 2.5 seconds: a background read of another app's day summary plus network,
 * battery and theme state are pushed into the page. The authorized flag from that read gates most
 * actions and is cleared on every resume.
 */
package ru.zalletix.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity {
        private WebView web;
        private SharedPreferences prefs;
        private AlertDialog dialog;
        private TextView scanResult;
        /**
         * Created on the main thread, so tick and its delayed reposts run on the UI thread.
         */
        private final Handler timer = new Handler();
        /**
         * One worker thread keeps provider reads in order; it is shut down in onDestroy.
         */
        private final ExecutorService reader = Executors.newSingleThreadExecutor();
        /**
         * ready turns true once index.html has loaded and guards every JavaScript call; querying
         * stops a second read being queued while one is pending.
         */
        private boolean foreground, ready, authorized, querying;
        /**
         * Day string forwarded to the chat screen; empty whenever the last read was not
         * authorized.
         */
        private String widgetDay = "";

        @Override public void onCreate(Bundle s) {
                super.onCreate(s); prefs = getSharedPreferences("home", MODE_PRIVATE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); web = new WebView(this);
                web.setBackgroundColor(Color.rgb(244,246,250));
                web.getSettings().setJavaScriptEnabled(true);
                // With the client below, these keep the page to the bundled asset: network loads
                // are blocked and content URIs refused, while JavaScript stays on for the bridge.
                web.getSettings().setAllowContentAccess(false);
                web.getSettings().setAllowFileAccessFromFileURLs(false);
                web.getSettings().setAllowUniversalAccessFromFileURLs(false);
                web.getSettings().setBlockNetworkLoads(true);
                web.setWebViewClient(new WebViewClient() {
                        // Returning true cancels every navigation, so links cannot replace
                        // index.html.
                        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
                        // refresh() returns early until ready is set, so this is the first moment
                        // data reaches the page.
                        @Override public void onPageFinished(WebView v, String u) { ready=true; refresh(); }
                });
                web.addJavascriptInterface(new Actions(), "Home");
                setContentView(web); web.loadUrl("file:///android_asset/index.html");
        }
        @Override protected void onResume() {
                // Authorization is dropped and the article locked until the next provider read
                // says otherwise; before the first load there is no document, hence the ready
                // check.
                super.onResume(); foreground=true; authorized=false; if (ready) web.evaluateJavascript("document.querySelector('article').classList.add('locked')",null);
                tick.run();
                registerReceiver(scanner, new IntentFilter("android.intent.ACTION_DECODE_DATA"));
        }
        @Override protected void onPause() {
                // removeCallbacks drops the pending tick; the receiver pairs with the registration
                // in onResume.
                foreground=false; timer.removeCallbacks(tick); unregisterReceiver(scanner); closeDialog();
                super.onPause();
        }
        @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); closeDialog(); }
        /**
         * Back never finishes the home screen; it only closes an open dialog.
         */
        @Override public void onBackPressed() { closeDialog(); }
        private void closeDialog(){ if(dialog!=null) dialog.dismiss(); dialog=null; }
        /**
         * Only one dialog is tracked; any previous one is dismissed first.
         */
        private void show(AlertDialog d){ closeDialog(); dialog=d; dialog.show(); }
        private void tell(String m){ Toast.makeText(this,m,Toast.LENGTH_LONG).show(); }
        // Reads the driver's day summary from the main app's provider off the UI thread.
        private void readDay(){ if(querying)return; querying=true; reader.execute(() -> {
                JSONObject d=new JSONObject();
                // A null or empty cursor leaves d as {}; a missing column throws and keeps only
                // the keys put before it. sessionAuthorized is true only when it equals 1.
                try(Cursor c=getContentResolver().query(Uri.parse("content://ru.zalletix.miniapp.driverhome/day"),null,null,null,null)){ if(c!=null&&c.moveToFirst()){ d.put("authorized",c.getInt(c.getColumnIndexOrThrow("sessionAuthorized"))==1); for(String k:new String[]{"routes","closed","total","pending","signedIn"}) d.put(k,c.getInt(c.getColumnIndexOrThrow(k))); for(String k:new String[]{"day","syncedAt"}) d.put(k,c.getString(c.getColumnIndexOrThrow(k))); } } catch(RuntimeException|JSONException ignored){}
                // querying is cleared before the lifecycle check so later ticks can read again. A
                // missing authorized key yields false; d is inserted as a JavaScript object
                // literal.
                runOnUiThread(() -> { querying=false; if (isDestroyed()||!foreground) return; authorized=d.optBoolean("authorized",false); widgetDay=authorized?d.optString("day",""):""; web.evaluateJavascript("window.showDay && showDay("+d+")", null); });
        });}
        @Override protected void onDestroy(){ reader.shutdown(); super.onDestroy(); }
        private WifiManager wifi(){ return (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE); }
        /**
         * Used only while the scanner dialog holds scanResult. The string extra wins; otherwise
         * the bytes are decoded as UTF-8 up to the length extra, which defaults to the array size
         * and must lie in 1..1200 and fit the array, so 12 on a 10-byte array is dropped. Length
         * is checked before trimming, and blank values are ignored.
         */
        private final BroadcastReceiver scanner=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent intent){ if(scanResult==null)return; try{String value=intent.getStringExtra("barcode_string"); if(value==null||value.isEmpty()){byte[] b=intent.getByteArrayExtra("barcode"); if(b==null)return; int length=intent.getIntExtra("length",b.length); if(length<=0||length>1200||length>b.length)return; value=new String(b,0,length,StandardCharsets.UTF_8);} if(!value.trim().isEmpty()&&value.length()<=300) scanResult.setText(value.trim());} catch(RuntimeException ignored){}}};
        private final Runnable tick=new Runnable(){@Override public void run(){refresh(); if(foreground)timer.postDelayed(this,2500);}};
        private void refresh(){ if(!ready)return; readDay();
                ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); NetworkCapabilities nc=cm.getNetworkCapabilities(cm.getActiveNetwork());
                // Wi-Fi is checked before cellular, so a network with both shows as Wi-Fi.
                String net=nc==null?"Без сети":nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)?"Wi-Fi":nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)?"Моб. сеть":"Сеть";
                // Any reading outside 0..100, such as a failure value, is shown as a dash.
                int level=((BatteryManager)getSystemService(BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY); String battery=level<0||level>100?"—":level+"%";
                // JSONObject.quote turns the labels into valid JavaScript string literals.
                boolean dark=prefs.getBoolean("night",false); web.evaluateJavascript("window.refresh && refresh("+dark+","+JSONObject.quote(net)+","+JSONObject.quote(battery)+")", null);
        }
        /**
         * Without authorization only wifi and signin pass; an unknown id matches no case and does
         * nothing.
         */
        private void action(String id){ if(!authorized&&!"wifi".equals(id)&&!"signin".equals(id))return; switch(id){
                case "signin":openZalletixScreen("signin");break;
                case "chat":openZalletixScreen("chat");break;
                // A package without a launch intent yields null, which launch() reports as not
                // installed.
                case "zalletix":launch(getPackageManager().getLaunchIntentForPackage("ru.zalletix.miniapp"));break;
                case "phone":launch(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:")));break;
                case "camera":launch(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));break;
                case "photos":launch(getPackageManager().getLaunchIntentForPackage("org.fossify.gallery"));break;
                case "onec":launch(getPackageManager().getLaunchIntentForPackage("com.e1c.mobile"));break;
                case "navigator":openNavigator();break;
                case "sms":launch(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,Intent.CATEGORY_APP_MESSAGING));break;
                // Flips the stored night flag and refreshes at once instead of waiting for the
                // next tick.
                case "theme":prefs.edit().putBoolean("night",!prefs.getBoolean("night",false)).apply();refresh();break;
                case "wifi":requestWifi();break;
                case "scanner":openScanner();break;
                case "settings":pin(Settings.ACTION_SETTINGS);break;
                // The button goes back through action(), so the authorization check runs again.
                case "queue":show(new AlertDialog.Builder(this).setTitle("Очередь отправки").setMessage("Подробности очереди доступны в ХОЛЗ в разделе «Мой день».").setPositiveButton("Открыть ХОЛЗ",(d,n)->action("zalletix")).setNegativeButton("Закрыть",null).create()); break;
        }}
        private void openZalletixScreen(String screen) {
                // The explicit component targets the other app directly; the day extra is sent
                // only for chat and may be empty.
                Intent i=new Intent("ru.zalletix.miniapp.OPEN_HOME_SCREEN"); i.setClassName("ru.zalletix.miniapp","ru.zalletix.miniapp.MainActivity"); i.putExtra("screen",screen); if ("chat".equals(screen)) i.putExtra("day", widgetDay);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP); launch(i);
        }
        /**
         * Without the navigator package, a dialog offers the web route page instead.
         */
        private void openNavigator(){ Intent i=getPackageManager().getLaunchIntentForPackage("ru.yandex.yandexnavi"); if(i!=null){launch(i);return;} show(new AlertDialog.Builder(this).setTitle("Яндекс Навигатор").setMessage("Навигатор не установлен. Открыть маршрут в Яндекс Картах через браузер?").setPositiveButton("Открыть Карты",(d,n)->launch(new Intent(Intent.ACTION_VIEW,Uri.parse("https://yandex.ru/maps/?mode=routes")))).setNegativeButton("Отмена",null).create()); }
        private void launch(Intent i){ try{ if(i==null) { tell("Приложение не установлено"); return; } startActivity(i); } catch(ActivityNotFoundException|SecurityException e){ tell("Не удалось открыть приложение"); } }
        // The field receives scanner broadcasts; the soft keyboard stays hidden.
        private void openScanner(){ EditText f=new EditText(this); f.setSingleLine(true); f.setShowSoftInputOnFocus(false); f.setHint("Нажмите боковую кнопку сканера"); f.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)}); f.setSelectAllOnFocus(true); f.setOnEditorActionListener((TextView v,int a,KeyEvent k)->{f.selectAll();return true;}); AlertDialog d=new AlertDialog.Builder(this).setTitle("Сканер").setView(inset(f)).setPositiveButton("Готово",null).create(); d.setOnDismissListener(x->scanResult=null); show(d); scanResult=f; f.requestFocus(); }
        /**
         * 20 dp at the sides and 10 dp on top; at density 2.0 that is 40 and 20 pixels.
         */
        private FrameLayout inset(View v){FrameLayout h=new FrameLayout(this); int p=(int)(20*getResources().getDisplayMetrics().density); h.setPadding(p,p/2,p,0); h.addView(v); return h;}
        private void requestWifi(){ if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){ requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},11); return;} showWifi(); }
        @Override public void onRequestPermissionsResult(int c,String[]p,int[]r){super.onRequestPermissionsResult(c,p,r);
                // The list opens whether or not permission was granted; without it saved networks
                // may be unavailable and the dialog says so.
                if(c==11) web.post(() -> { if(!isFinishing()) showWifi(); });
        }
        /**
         * The comparator ranks the current network first and List.sort is stable, so the rest keep
         * their order. Quotes are stripped from each SSID; the connected mark shows only while
         * Wi-Fi is on.
         */
        private void showWifi(){ WifiManager wm=wifi(); boolean enabled=wm.isWifiEnabled(); WifiInfo info=wm.getConnectionInfo(); List<WifiConfiguration> networks; try{networks=wm.getConfiguredNetworks();}catch(SecurityException ex){networks=null;} if(networks==null)networks=Collections.emptyList(); List<WifiConfiguration> sorted=new ArrayList<>(networks); sorted.sort((a,b)->Integer.compare(b.networkId==info.getNetworkId()?1:0,a.networkId==info.getNetworkId()?1:0)); List<String> labels=new ArrayList<>(); for(WifiConfiguration item:sorted)labels.add(item.SSID.replaceAll("^\"|\"$","")+(enabled&&item.networkId==info.getNetworkId()?"  ·  Подключено":""));
                // After a successful enable request the list is rebuilt 1.6 s later, only if still
                // in front with no dialog showing.
                AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle("Wi-Fi"); if(!enabled)b.setMessage("Wi-Fi выключен").setPositiveButton("Включить",(d,x)->{if(wm.setWifiEnabled(true))web.postDelayed(() -> { if(foreground&&(dialog==null||!dialog.isShowing())) showWifi(); }, 1600); else tell("Не удалось включить Wi-Fi");});
                else if(labels.isEmpty())b.setMessage("Список сохранённых сетей недоступен. Проверьте разрешение на местоположение и настройки Wi-Fi.");
                else b.setItems(labels.toArray(new String[0]),(d,n)->{int id=sorted.get(n).networkId; if(id==info.getNetworkId()){tell("Сеть уже подключена");return;} try{tell(wm.enableNetwork(id,true)&&wm.reconnect()?"Запрошено подключение":"Android не разрешил переключить сеть");}catch(SecurityException ex){tell("Переключение недоступно");}});
                // The window is read after show() and pinned to the top at full width.
                AlertDialog dlg=b.setNeutralButton("Добавить сеть · PIN",(d,n)->pin(Settings.ACTION_WIFI_SETTINGS)).setNegativeButton("Назад",null).create(); show(dlg); Window window=dlg.getWindow(); if(window!=null){window.setGravity(Gravity.TOP); window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);} }
        // Opens the given settings screen after the PIN is verified; five failures block input for a minute.
        private void pin(String target){ long blockedUntil=prefs.getLong("blockedUntil",0),now=System.currentTimeMillis(); if(now<blockedUntil){tell("Повторите через минуту");return;} EditText f=new EditText(this); f.setSingleLine(true); f.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD); f.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)}); f.setHint("8 цифр"); AlertDialog d=new AlertDialog.Builder(this).setTitle("Введите PIN").setView(inset(f)).setNegativeButton("Отмена",null).setPositiveButton("Открыть",null).create(); show(d); d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x->{ if(f.length()!=8){f.setError("Введите 8 цифр");return;} boolean ok; char[] p=new char[f.length()]; f.getText().getChars(0,f.length(),p,0); try{ PBEKeySpec k=new PBEKeySpec(p,PinConfig.SALT,120_000,256); try{ byte[] h=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(k).getEncoded(); ok=MessageDigest.isEqual(h,PinConfig.HASH);} finally{ k.clearPassword(); } } catch(GeneralSecurityException ex){tell("Проверка PIN недоступна"); return;} finally{ Arrays.fill(p,'\0'); f.setText(""); } if(ok){ prefs.edit().remove("failures").remove("blockedUntil").commit(); d.dismiss(); launch(new Intent(target).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)); }else{int failures=prefs.getInt("failures",0)+1; if(failures>=5){prefs.edit().putInt("failures",0).putLong("blockedUntil",System.currentTimeMillis()+60000).commit();d.dismiss();tell("Пять ошибок. Повторите через минуту");}else{prefs.edit().putInt("failures",failures).commit();f.setError("Неверный PIN");}} }); f.setOnEditorActionListener((a,c,e)->{d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();return true;});
        }
        /**
         * Bridge calls arrive off the UI thread, so each is posted to it and dropped if the
         * activity has left the foreground.
         */
        private final class Actions { @JavascriptInterface public void open(String id){runOnUiThread(()->{ if(foreground) action(id);});} }
}
