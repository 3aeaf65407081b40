/*
 * Runs a dictionary lookup screen that builds a query URL from a base server address plus language
 * and mode parameters and shows the result in a WebView. Searches come from the SearchView, which
 * shows live suggestions in a ListView and loads a query on submit, or from the auto-complete
 * field and its button; both paths rebuild strQuery and load it. The spinner and the settings
 * dialog save LANG and MODE in the "app" SharedPreferences, and the dialog posts an EventBus
 * string that makes the activity reapply its locale and recreate itself. A connectivity receiver
 * reloads strQuery or the error asset page when the network changes.
 */
package com.tortaria.dictionary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends Activity implements SearchView.OnQueryTextListener {
    /**
     * Posted through EventBus when settings are confirmed; onEvent matches this exact string to
     * reapply the language and recreate the activity.
     */
    public static final String EVENT_REFRESH_LANGUAGE = "ChangeLang";

    private WebView webView;
    private AutoCompleteTextView autoTxtWord;
    private ImageButton imgBtnSearch;
    private Button btnSetting;
    /**
     * Every load URL starts with this string, followed by the strLang and strMode fragments and,
     * for searches, a query parameter.
     */
    private String webServer = "https://lexicon.example/?key=YOUR_API_KEY&footerbar=1";
    private String errorPage = "file:///android_asset/error.html";
    /**
     * Each strX is the URL fragment and each sX is the bare code; the two must be changed
     * together, because sLang feeds suggestions and the dialog switch while strLang goes into
     * URLs.
     */
    private String strLang = "&lang=tw";
    private String sLang = "tw";
    private String strMode = "&mode=1";
    private String sMode = "1";
    /**
     * Holds only the base address until onCreate appends the language and mode; every load path
     * reads this shared field.
     */
    private String strQuery=webServer;
    private TextView tvInfo;
    private SearchView sv;
    private ListView lv;
    private Spinner spinnerMode;
    private Switch swLang,swMode;
    private NetChangeReceiver netChangeReceiver;
    /**
     * An inner, non-static class, so it can reach webView, sv and strQuery of the running
     * activity.
     */
    public class NetChangeReceiver extends BroadcastReceiver {
        private final static String ANDROID_NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(ANDROID_NET_CHANGE_ACTION))
            {
            ConnectivityManager mConnectivityManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            // With an active network, the current query reloads if it is connected and available,
            // otherwise the error asset page is shown; with no active network at all, it reloads
            // only when the search box has text.
            if (mNetworkInfo != null)
            {
                if(mNetworkInfo.isConnected()&&mNetworkInfo.isAvailable()) {
                    webView.loadUrl(strQuery);
                } else{
                    webView.loadUrl(errorPage);
                }
            }
            else
            {
                // Internet is not available and if search dictionary then reload web view
                if(!sv.getQuery().toString().equals(""))
                    webView.loadUrl(strQuery);
            }
           }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        netChangeReceiver = new NetChangeReceiver();
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(netChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        autoTxtWord = findViewById(R.id.autoTxtWord);
        imgBtnSearch = findViewById(R.id.imgBtnSearch);
        webView = findViewById(R.id.webview);
        btnSetting = findViewById(R.id.btnSetting);
        tvInfo = findViewById(R.id.tvSettingInfo);

        sv =  findViewById(R.id.searchView);

        lv = findViewById(R.id.listView);
        lv.setTextFilterEnabled(true);

        sv.setIconifiedByDefault(false);
        sv.setOnQueryTextListener(this);
        sv.setSubmitButtonEnabled(false);
        // getIdentifier looks up the framework's search_plate view by name and returns 0 if it is
        // not found, which makes findViewById return null, hence the check below.
        int searchPlateId = sv.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = sv.findViewById(searchPlateId);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);
            int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        }

        PopupWindow popup = new PopupWindow(this);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Passing true submits the query, so a tapped suggestion goes through
                // onQueryTextSubmit like a typed search.
                sv.setQuery(lv.getItemAtPosition(position).toString(),true);
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath("/data/data/com.tortaria.dictionary/databases/");
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(Color.WHITE);

        // A threshold of 1 asks for suggestions after the first character; the adapter captures
        // sLang as it is here, before the saved or locale language is applied.
        autoTxtWord.setThreshold(1);
        autoTxtWord.setAdapter(new SuggestionAdapter(this, autoTxtWord.getText().toString(),sLang));

        // 註冊EventBus來處理語言選擇
        EventBus.getDefault().register(this);

        // This runs before the locale check below, so a saved "cn" already sets strLang. The check
        // applies only while no language has been saved.
        changeAppLanguage();

        // 單/複音字選擇
        spinnerMode = findViewById(R.id.spinnerMode);
        ArrayAdapter<CharSequence> modeAdapter = ArrayAdapter.createFromResource(this,
                R.array.mode_array, R.layout.myspinner);
        modeAdapter.setDropDownViewResource(R.layout.myspinner);

        // Apply the adapter to the spinner
        spinnerMode.setAdapter(modeAdapter);
        // 設定初始下拉選單項目
        spinnerMode.setSelection(0);
        // 檢查語系模式是否為複音字
        SharedPreferences pref = getSharedPreferences("app", Context.MODE_PRIVATE);
        // Only a saved "2" changes the spinner and strMode; any other value keeps the defaults of
        // mode 1.
        String savedMode=pref.getString("MODE", "1");
        if(savedMode.equals("2")) {
            spinnerMode.setSelection(1);
            strMode = "&mode=2";
        }

        // 語言檢查及網址中語系字串初始化
        Locale locale;
        // From Android N on, the first entry of the user's locale list is used; older versions
        // have only a single default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = LocaleList.getDefault().get(0);
        else
            locale = Locale.getDefault();
        // The country may be empty, giving strings like "en-". Only an exact "zh-CN" selects cn,
        // and a saved LANG wins over it.
        String locString = locale.getLanguage() + "-" + locale.getCountry();
        if(locString.equals("zh-CN") && pref.getString("LANG", "").equals("")) {
            strLang = "&lang=cn";
            sLang = "cn";
        }
        // Example: on a zh-CN device with nothing saved and mode 1, strQuery becomes the base
        // address followed by "&lang=cn&mode=1".
        strQuery = webServer+strLang+strMode;

        spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The defaults are reset first, so any position other than 1 falls back to mode 1.
                strMode = "&mode=1";
                sMode = "1";

                if(position==1) {
                    strMode = "&mode=2";
                    sMode = "2";
                }

                // No query parameter is added, so changing the mode returns to the base page
                // instead of rerunning the last search.
                strQuery = webServer+strLang+strMode;
                // 重設模式
                loadWebView();
                // 記錄模式設定值
                SharedPreferences pref = getSharedPreferences("app",Context.MODE_PRIVATE);
                // commit writes synchronously, so the new mode is stored before the handler
                // returns.
                pref.edit().putString("MODE", sMode).commit();
            }
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                return;
            }
        });
        // The initial page load, after strQuery has its final language and mode.
        loadWebView();
    }

    // 載入網頁
    private void loadWebView() {
        // 關於網頁讀取有自訂的錯誤處理網頁
        webView.setWebViewClient(new WebViewClient() {
           // Each call to loadWebView installs a new client, replacing any one set by
           // onQueryTextSubmit; failed loads show the bundled error page.
           @Override
           public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                webView.loadUrl(errorPage);
           }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // 這邊只要是dictionary以外的網址則用系統預設應用程式開啟網頁
                boolean flag = true;
                // Asset URLs return false so the WebView loads them itself; URLs without the
                // dictionary host go to another app through ACTION_VIEW; dictionary URLs are
                // loaded here explicitly. Both of the last two cases return true. The host test is
                // a substring match anywhere in the URL.
                if(url.contains("android_asset"))
                    flag = false;
                else if(!url.contains("lexicon.example")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                else
                    v.loadUrl(url);
                return flag;
           }
        });
        webView.loadUrl(strQuery);
    }
    // Change Language and refresh information, no matter change or not
    public void changeAppLanguage(){
        // 取出儲存的語系資訊，利用取出的設定資料改變Locale的語言設定
        String appLang = getSharedPreferences("app", Context.MODE_PRIVATE).getString("LANG", "");
        String appMode = getSharedPreferences("app",Context.MODE_PRIVATE).getString("MODE", "1");

        // Resources
        Resources res = getResources();
        // Display
        DisplayMetrics dm = res.getDisplayMetrics();
        // Configuration
        Configuration conf = res.getConfiguration();

        if(appLang.equals(""))
            conf.locale = Locale.getDefault();
        else if(appLang.equals("tw"))
            conf.locale = Locale.TRADITIONAL_CHINESE;
        else if(appLang.equals("cn")){
            // Only the "cn" branch changes the URL language; "tw" relies on the field defaults,
            // which recreate restores.
            conf.locale = Locale.SIMPLIFIED_CHINESE;
            strLang = "&lang=cn";
            sLang = "cn";
        }
        // The new locale must be applied before the getString calls below, so that the info text
        // and hint come out in the chosen language.
        res.updateConfiguration(conf, dm);

        // Only sMode is refreshed here; strMode is set from the same preference in onCreate.
        sMode =appMode;
        // 修改資訊內容
        String strInfo=getResources().getString(R.string.txt_phonicsbear)+"： ";
        // "1" selects the mode-1 label, and any other value selects the mode-2 label.
        strInfo += sMode.equals("1")? getResources().getString(R.string.txt_mode_1):getResources().getString(R.string.txt_mode_2);
        strInfo += getResources().getString(R.string.txt_mode);
        tvInfo.setText(strInfo);
        btnSetting.setText(R.string.txt_setting);
        sv.setQueryHint(getResources().getString(R.string.txt_search_hint));
    }

    @Subscribe
    public void onEvent(String str){
        // Any String posted on the default EventBus reaches this method, but only the refresh
        // event has an effect. With EventBus's default posting thread mode it runs inside the post
        // call, so from the dialog it happens before tvInfo is updated.
        switch (str) {
            case MainActivity.EVENT_REFRESH_LANGUAGE:
                changeAppLanguage();
                // recreate rebuilds the activity, so the layout is inflated again under the new
                // locale and onCreate rereads the saved settings.
                recreate();
                break;
            default:
                break;
        }
    }

    // 查詢字pattern
    public void wordSearch(View v) {
        // Do something in response to button
        if(!autoTxtWord.getText().toString().equals("")) {
            // Uri.encode percent-encodes the word, for example "hello world" becomes
            // "&query=hello%20world"; empty input is ignored.
            strQuery = webServer+"&query=" + Uri.encode(autoTxtWord.getText().toString()) + strLang + strMode;
            loadWebView();
            closeKeyboard();
        }
    }

    public void openSettingDialog(View v){
        // get dialog_setting.xml view
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_setting, null);
        AlertDialog.Builder d = new AlertDialog.Builder(MainActivity.this);
        d.setView(dialogView)
                .setTitle(R.string.txt_setting);
        // The switches are stored in fields so the confirm listener can read their final state.
        swLang = dialogView.findViewById(R.id.switchLang);
        swMode = dialogView.findViewById(R.id.switchMode);
        // A checked mode switch means mode 1 and a checked language switch means "tw"; unchecked
        // means mode 2 and "cn".
        if(sMode.equals("1")) swMode.setChecked(true);
        if(sLang.equals("tw")) swLang.setChecked(true);
        // Confirm Button
        d.setPositiveButton(R.string.txt_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String strInfo=getResources().getString(R.string.txt_phonicsbear)+"： ";
                if(swMode.isChecked()) {
                    strMode = "&mode=1";
                    sMode="1";
                }
                else {
                    strMode = "&mode=2";
                    sMode="2";
                }

                strInfo += swMode.isChecked()? getResources().getString(R.string.txt_mode_1):getResources().getString(R.string.txt_mode_2);
                strInfo += getResources().getString(R.string.txt_mode);


                if(swLang.isChecked()) {
                    strLang="&lang=tw";
                    sLang="tw";
                }
                else {
                    strLang="&lang=cn";
                    sLang="cn";
                }
                SharedPreferences pref = getSharedPreferences("app",Context.MODE_PRIVATE);
                // Both values are saved together before posting, because the event handler's
                // changeAppLanguage and the recreated activity read them from preferences.
                pref.edit().putString("LANG", sLang).putString("MODE", sMode).commit();
                // Notify language changed
                EventBus.getDefault().post(EVENT_REFRESH_LANGUAGE);
                tvInfo.setText(strInfo);
            } });
        // Cancel Button
        d.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            // Cancel leaves every field and preference unchanged; the dialog only closes.
            @Override
            public void onClick(DialogInterface dialog, int id) { // nothing happed, just dismiss dialog
            }
        });
        d.show();
    }

    /**
     * Opens the named asset, decodes it with BitmapFactory and closes the stream.
     */
    private Bitmap getBitmapFromAssets(String fileName) throws IOException {
        AssetManager am = getAssets();
        InputStream is = null;
        try{
            is = am.open(fileName);
        }catch (IOException e){
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        is.close();
        return bitmap;
    }

    /**
     * With nothing focused there is no window token to pass, so the keyboard is left alone.
     */
    private void closeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onCreate.
        unregisterReceiver(netChangeReceiver);
        EventBus.getDefault().unregister(this);
    }


    /*
     * (non-Javadoc)
     *
     * @see android.widget.SearchView.OnQueryTextListener#onQueryTextChange(java
     * .lang.String)
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text hides the suggestion list and clears its filter.
        if (TextUtils.isEmpty(newText)) {
            lv.clearTextFilter();
            lv.setVisibility(View.GONE);
        } else {
            lv.setVisibility(View.VISIBLE);
            // A new SuggestionAdapter is built on each change from the current text and sLang.
            lv.setAdapter(new SuggestionAdapter(this, newText,sLang));
            lv.setFilterText(newText);

        }
        // Returning true marks the change as handled by this listener.
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.SearchView.OnQueryTextListener#onQueryTextSubmit(java.lang
     * .String)
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        // Unlike loadWebView, this path shows a blocking progress dialog that the client below
        // dismisses.
        if(!query.equals("")) {
            strQuery = webServer+"&query=" + Uri.encode(query) + strLang +strMode;
            // 顯示WEBVIEW內梯坵
            final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.txt_searching));
            progressDialog.setCancelable(false);
            progressDialog.show();
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView v, String url) {
                    // 這邊只要是dictionary以外的網址則用系統預設應用程式開啟網頁
                    boolean flag = true;
                    if(url.contains("android_asset"))
                        flag = false;
                    else if(!url.contains("lexicon.example")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    else
                        v.loadUrl(url);
                    return flag;
                }

                // Dismisses the progress dialog when the page finishes and hides the suggestions;
                // isShowing stops a second dismiss on later page loads.
                public void onPageFinished(WebView view, String url) {
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    lv.setVisibility(View.GONE);
                }

                // 關於網頁讀取有自訂的錯誤處理網頁
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    webView.loadUrl(errorPage);
                }

            });
            webView.loadUrl(strQuery);
            lv.clearTextFilter();
            // Passing false clears the box without submitting again; the empty text then hides the
            // list through onQueryTextChange.
            sv.setQuery("",false);
            sv.clearFocus();
        }
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }
}
