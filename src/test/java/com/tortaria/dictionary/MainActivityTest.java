/*
 * Drives MainActivity under Robolectric through its search box, suggestion list, word field, mode
 * spinner, settings dialog, event bus, connectivity broadcasts and web view client. Most tests
 * assert on the web view's last loaded address, the "app" preferences and the info line. Every
 * test starts the activity with start(), which stores the controller that the after-test hook
 * destroys. When the activity recreates itself, tests read the new instance from that same
 * controller. Preferences written before start() decide the startup language and mode, and the
 * main looper is idled after each action so posted work runs before the assertions.
 */
package com.tortaria.dictionary;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every expected page address starts with this, and the activity appends query, lang and mode
     * in that order, for example "&query=a%20b&lang=tw&mode=1".
     */
    private static final String SERVER = "https://lexicon.example/?key=YOUR_API_KEY&footerbar=1";
    /**
     * Loaded by the activity when the network becomes unusable or a page load reports an error.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error.html";

    /**
     * After a recreate, controller.get() returns the new activity rather than the one start()
     * returned, so tests that recreate must re-read it.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void destroy() {
        // In the test that starts twice, this destroys only the second activity, since the first
        // is destroyed inside the test.
        controller.destroy();
    }

    private MainActivity start() {
        // setup() runs create, start and resume, and the idle then runs anything the activity
        // posted to the main looper while starting.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private static SharedPreferences prefs() {
        // The activity reads LANG and MODE from this same file; tests write with commit() so the
        // values are on disk before the activity starts.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    private static WebView webView(MainActivity a) {
        return a.findViewById(R.id.webview);
    }

    private static String lastUrl(MainActivity a) {
        // The shadow records the address of the latest loadUrl call, whether or not that page ever
        // finished.
        return shadowOf(webView(a)).getLastLoadedUrl();
    }

    private static String info(MainActivity a) {
        return ((TextView) a.findViewById(R.id.tvSettingInfo)).getText().toString();
    }

    // The info line as the strings of that locale give it.
    private static String expectedInfo(Locale locale, int modeText) {
        Configuration conf = new Configuration();
        conf.setLocale(locale);
        // A context built from this configuration resolves strings in the given locale, whatever
        // locale the test device uses.
        Context c = RuntimeEnvironment.getApplication().createConfigurationContext(conf);
        // The line is the translated app name, a full-width colon and space, then the mode text
        // directly followed by the mode word.
        return c.getString(R.string.txt_phonicsbear) + "： " + c.getString(modeText) + c.getString(R.string.txt_mode);
    }

    private static List<String> items(ListAdapter adapter) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) list.add(adapter.getItem(i).toString());
        return list;
    }

    private static void type(MainActivity a, String text) {
        ((SearchView) a.findViewById(R.id.searchView)).setQuery(text, false);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startLoadsHomePageInTheUiLanguage() {
        MainActivity a = start();
        // With nothing saved and no locale qualifier, the activity picks lang tw and mode 1.
        assertEquals(SERVER + "&lang=tw&mode=1", lastUrl(a));
        assertEquals(expectedInfo(Locale.TRADITIONAL_CHINESE, R.string.txt_mode_1), info(a));
        assertEquals(a.getString(R.string.txt_search_hint),
                ((SearchView) a.findViewById(R.id.searchView)).getQueryHint().toString());
    }

    @Test
    public void startUsesSavedLangAndModeAndSuggestsFromThatLanguage() {
        prefs().edit().putString("LANG", "cn").putString("MODE", "2").commit();
        MainActivity a = start();
        assertEquals(SERVER + "&lang=cn&mode=2", lastUrl(a));
        // Positions are zero-based and mode is position plus one, so saved mode "2" selects
        // position 1.
        assertEquals(1, ((Spinner) a.findViewById(R.id.spinnerMode)).getSelectedItemPosition());
        assertEquals(expectedInfo(Locale.SIMPLIFIED_CHINESE, R.string.txt_mode_2), info(a));
        type(a, "学");
        // Suggestions come from the cn word list because LANG was saved as cn; the expected order
        // is the order of the list file.
        assertEquals(Arrays.asList("学生", "学校", "学习"), items(((ListView) a.findViewById(R.id.listView)).getAdapter()));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void zhCnDeviceGivesCnUnlessTwIsSaved() {
        // Under the zh-rCN qualifier the default language becomes cn.
        assertEquals(SERVER + "&lang=cn&mode=1", lastUrl(start()));
        // The first activity is destroyed here so that the second start() can replace the
        // controller.
        controller.destroy();
        prefs().edit().putString("LANG", "tw").commit();
        // A saved "tw" wins over the device locale.
        assertEquals(SERVER + "&lang=tw&mode=1", lastUrl(start()));
    }

    @Test
    public void searchSubmitLoadsQueryWithProgressAndClearsTheBox() {
        MainActivity a = start();
        SearchView sv = a.findViewById(R.id.searchView);
        // Submitting with true sends the space percent-encoded as %20 in the query parameter.
        sv.setQuery("a b", true);
        assertEquals(SERVER + "&query=a%20b&lang=tw&mode=1", lastUrl(a));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("", sv.getQuery().toString());
        // Calling onPageFinished directly plays the page finishing, which must dismiss the
        // progress dialog opened by the submit.
        shadowOf(webView(a)).getWebViewClient().onPageFinished(webView(a), lastUrl(a));
        assertFalse(progress.isShowing());

        // An empty submission loads nothing, so the last address is still the previous query.
        a.onQueryTextSubmit("");
        assertEquals(SERVER + "&query=a%20b&lang=tw&mode=1", lastUrl(a));
    }

    @Test
    public void typingSuggestsWordsOfTheLanguageAndTappingOneSubmitsIt() {
        MainActivity a = start();
        ListView lv = a.findViewById(R.id.listView);
        type(a, "學");
        assertEquals(View.VISIBLE, lv.getVisibility());
        assertEquals(Arrays.asList("學生", "學校", "學習"), items(lv.getAdapter()));
        type(a, "");
        // Clearing the text hides the list rather than leaving stale rows.
        assertEquals(View.GONE, lv.getVisibility());

        type(a, "電");
        // Position 1 is the second row; for "電" that row is "電腦", which is loaded as if it had
        // been typed and submitted.
        lv.performItemClick(null, 1, 1);
        assertEquals(SERVER + "&query=" + Uri.encode("電腦") + "&lang=tw&mode=1", lastUrl(a));
    }

    @Test
    public void wordFieldSuggestsAndButtonLoadsTheQuery() throws InterruptedException {
        MainActivity a = start();
        AutoCompleteTextView word = a.findViewById(R.id.autoTxtWord);
        word.setText("中");
        // The filter runs on its own thread and hands its results to the main looper.
        for (int i = 0; i < 200 && word.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("中文", "中國", "中間"), items(word.getAdapter()));
        a.findViewById(R.id.imgBtnSearch).performClick();
        // The button loads the typed text "中", not one of the suggestions.
        assertEquals(SERVER + "&query=" + Uri.encode("中") + "&lang=tw&mode=1", lastUrl(a));

        word.setText("");
        // A marker page: if the button loaded anything with an empty field, the last address would
        // change from it.
        webView(a).loadUrl("about:blank");
        a.findViewById(R.id.imgBtnSearch).performClick();
        assertEquals("about:blank", lastUrl(a));
    }

    @Test
    public void modeSpinnerReloadsAndSavesTheMode() {
        MainActivity a = start();
        ((Spinner) a.findViewById(R.id.spinnerMode)).setSelection(1);
        shadowOf(getMainLooper()).idle();
        assertEquals(SERVER + "&lang=tw&mode=2", lastUrl(a));
        // The mode is saved as the string "2", the same form startup reads back.
        assertEquals("2", prefs().getString("MODE", ""));
    }

    private static AlertDialog openSettings(MainActivity a) {
        a.findViewById(R.id.btnSetting).performClick();
        // The settings button opens an alert dialog, and the newest one is taken as the settings
        // dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void settingsConfirmSavesAndComesBackInTheChosenLanguageAndMode() {
        MainActivity a = start();
        AlertDialog d = openSettings(a);
        Switch lang = d.findViewById(R.id.switchLang);
        Switch mode = d.findViewById(R.id.switchMode);
        // Both switches start on for tw and mode 1; turning them off means cn and mode 2.
        assertTrue(lang.isChecked() && mode.isChecked());
        lang.setChecked(false);
        mode.setChecked(false);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button saves the settings and recreates the activity, and the idle lets the
        // recreate finish.
        shadowOf(getMainLooper()).idle();

        assertEquals("cn", prefs().getString("LANG", ""));
        assertEquals("2", prefs().getString("MODE", ""));
        MainActivity b = controller.get();
        assertNotSame(a, b);
        assertEquals(SERVER + "&lang=cn&mode=2", lastUrl(b));
        assertEquals(expectedInfo(Locale.SIMPLIFIED_CHINESE, R.string.txt_mode_2), info(b));

        // The reopened dialog reflects the saved mode 2, so only the language switch is turned on,
        // and mode stays 2.
        d = openSettings(b);
        ((Switch) d.findViewById(R.id.switchLang)).setChecked(true);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(SERVER + "&lang=tw&mode=2", lastUrl(controller.get()));
        assertEquals(expectedInfo(Locale.TRADITIONAL_CHINESE, R.string.txt_mode_2), info(controller.get()));
    }

    @Test
    public void settingsCancelChangesNothing() {
        MainActivity a = start();
        openSettings(a).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Cancel writes no LANG, does not recreate the activity, and leaves the page as it was.
        assertFalse(prefs().contains("LANG"));
        assertSame(a, controller.get());
        assertEquals(SERVER + "&lang=tw&mode=1", lastUrl(a));
    }

    @Test
    public void refreshEventRecreatesInTheSavedLanguageAndOtherEventsAreIgnored() {
        MainActivity a = start();
        // Any posted object other than EVENT_REFRESH_LANGUAGE must leave the activity as it is.
        EventBus.getDefault().post("other");
        shadowOf(getMainLooper()).idle();
        assertSame(a, controller.get());

        // The language is written before the event because the event carries none, and the
        // recreated activity reads it from preferences.
        prefs().edit().putString("LANG", "cn").commit();
        EventBus.getDefault().post(MainActivity.EVENT_REFRESH_LANGUAGE);
        shadowOf(getMainLooper()).idle();
        assertNotSame(a, controller.get());
        assertEquals(SERVER + "&lang=cn&mode=1", lastUrl(controller.get()));
    }

    private static void networkChanges(MainActivity a, NetworkInfo.DetailedState state, boolean available) {
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // CONNECTED pairs with the connected state and any other detailed state with disconnected.
        // The broadcast then tells the activity's receiver to re-check the active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0,
                available, state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void usableNetworkReloadsAndUnusableOneShowsTheErrorPage() {
        MainActivity a = start();
        // A marker page, so that a reload on reconnect shows up as a change of address.
        webView(a).loadUrl("about:blank");
        networkChanges(a, NetworkInfo.DetailedState.CONNECTED, true);
        assertEquals(SERVER + "&lang=tw&mode=1", lastUrl(a));
        // A disconnected, unavailable network makes the activity load the error page.
        networkChanges(a, NetworkInfo.DetailedState.DISCONNECTED, false);
        assertEquals(ERROR_PAGE, lastUrl(a));
    }

    @Test
    public void linksRouteByTheirAddress() {
        MainActivity a = start();
        WebView wv = webView(a);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // Returning true means the web view does not load the link itself; an address on another
        // host goes to a view intent instead.
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://other.example/page"));
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://other.example/page", opened.getDataString());

        // An address on the server's host is also taken over, but loaded into the same web view.
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://lexicon.example/?query=x"));
        assertEquals("https://lexicon.example/?query=x", lastUrl(a));
        // The error page returns false, so the web view loads it itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(wv, ERROR_PAGE));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void failedLoadShowsTheErrorPage() {
        MainActivity a = start();
        // An error reported for the current page makes the activity switch to the error page.
        shadowOf(webView(a)).getWebViewClient().onReceivedError(webView(a), -2, "unreachable", lastUrl(a));
        assertEquals(ERROR_PAGE, lastUrl(a));
    }
}
