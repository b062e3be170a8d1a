/*
 * Tests MyAppWidget through WidgetHost. Each test stores a login in NativeStorage, places widgets
 * with Robolectric's AppWidgetManager shadow, and reads the views the widget's RemoteViews
 * produce. Loopback ShopServer instances answer the dashboard calls, so one test can switch shops
 * by logging in again. The tests cover the progress-then-figures flow, number formatting with unit
 * suffixes, missing or rejected logins, an unreachable shop, unparsable figures, the refresh tap,
 * taps that open MainActivity, and the Cordova plugin's refreshSignal and action list.
 */
package org.apache.cordova.widget;

import static org.apache.cordova.widget.WidgetHost.await;
import static org.apache.cordova.widget.WidgetHost.logIn;
import static org.apache.cordova.widget.WidgetHost.place;
import static org.apache.cordova.widget.WidgetHost.shown;
import static org.apache.cordova.widget.WidgetHost.text;
import static org.apache.cordova.widget.WidgetHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.co.wisa.smartwingadmin.MainActivity;
import kr.co.wisa.smartwingadmin.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MyAppWidgetTest {
    private final List<ShopServer> shops = new ArrayList<>();

    private String shop(String session, String prc, String cnt, String join, String visit) throws Exception {
        ShopServer shop = new ShopServer(session, prc, cnt, join, visit);
        shops.add(shop);
        return shop.url();
    }

    @After
    public void stopShops() {
        for (ShopServer shop : shops) shop.stop();
    }

    private static String today() {
        // Uses the same yyyy.MM.dd pattern the widget's title date is expected to show.
        return new SimpleDateFormat("yyyy.MM.dd").format(new Date());
    }

    private static void assertFigures(int id, String prc, String cnt, String join, String visit) {
        assertEquals(prc, text(id, R.id.prc_value));
        assertEquals(cnt, text(id, R.id.cnt_value));
        assertEquals(join, text(id, R.id.join_value));
        assertEquals(visit, text(id, R.id.visit_value));
    }

    @Test
    public void showsTodaysFiguresOfTheLoggedInShop() throws Exception {
        logIn("s3ss10n", shop("s3ss10n", "123456789", "12", "3", "4567"));
        int id = place();
        // Placement starts the fetch at once, so the progress indicator is visible and the refresh
        // button hidden until it ends.
        assertTrue(shown(id, R.id.refresh_prg));
        assertFalse(shown(id, R.id.dash_refresh));

        await(() -> !shown(id, R.id.refresh_prg));
        assertTrue(shown(id, R.id.dash_refresh));
        assertEquals(today(), text(id, R.id.title_date));
        // Sales get thousands separators and a unit suffix ("123456789" becomes "123,456,789 원"),
        // and each count gets its own suffix.
        assertFigures(id, "123,456,789 원", "12 건", "3 명", "4,567 명");
        assertFalse(shown(id, R.id.exception_layout));
    }

    @Test
    public void asksToLogInWithoutSessionOrShop() {
        // Placed before anything is stored, so neither the session nor the shop URL exists.
        int nothingStored = place();
        // Only the session is stored, quoted as JSON.stringify would write it, leaving the shop
        // URL absent.
        RuntimeEnvironment.getApplication().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).edit()
                .putString("wisa-admin-session", "\"s3ss10n\"").commit();
        int noShop = place();

        // Both widgets show the same message with no progress, so no fetch was started for either.
        for (int id : new int[] {nothingStored, noShop}) {
            assertTrue(shown(id, R.id.exception_layout));
            assertEquals("로그인이 필요합니다.", text(id, R.id.exception_text));
            assertFalse(shown(id, R.id.refresh_prg));
        }
    }

    @Test
    public void showsWhatWentWrong() throws Exception {
        // The shop only knows "s3ss10n", so the session "expired" gets {"status":"N"}, and the
        // widget shows the login message with every figure as "-".
        logIn("expired", shop("s3ss10n", "1", "2", "3", "4"));
        int loggedOut = place();
        await(() -> shown(loggedOut, R.id.exception_layout));
        assertEquals("로그인이 필요합니다.", text(loggedOut, R.id.exception_text));
        assertFigures(loggedOut, "-", "-", "-", "-");

        // The .invalid top-level domain is reserved and never resolves, so the request fails
        // before reaching any server.
        logIn("s3ss10n", "http://shop.invalid");
        int offline = place();
        await(() -> shown(offline, R.id.exception_layout));
        assertEquals("인터넷 연결이 원활하지 않습니다.", text(offline, R.id.exception_text));
        assertFigures(offline, "-", "-", "-", "-");
        // Progress may end after the error appears, so the test waits again before expecting the
        // refresh button back.
        await(() -> !shown(offline, R.id.refresh_prg));
        assertTrue(shown(offline, R.id.dash_refresh));

        // A non-numeric sales figure ("n/a") is shown as "0 원", while the other figures still
        // format normally.
        logIn("s3ss10n", shop("s3ss10n", "n/a", "2", "3", "4"));
        int notANumber = place();
        await(() -> !shown(notANumber, R.id.refresh_prg));
        assertFigures(notANumber, "0 원", "2 건", "3 명", "4 명");
    }

    @Test
    public void refreshTapShowsNewFiguresUnderTodaysDate() throws Exception {
        logIn("s3ss10n", shop("s3ss10n", "1", "2", "3", "4"));
        int id = place();
        await(() -> !shown(id, R.id.refresh_prg));
        Application app = RuntimeEnvironment.getApplication();
        // Overwrites the title date on the same widget id, so the test can tell that the refresh
        // tap rewrites it with today's date.
        RemoteViews yesterday = new RemoteViews(app.getPackageName(), R.layout.new_app_widget);
        yesterday.setTextViewText(R.id.title_date, "2000.01.01");
        AppWidgetManager.getInstance(app).updateAppWidget(id, yesterday);

        // Logging in again replaces the stored shop URL, so the tap fetches the second server's
        // figures.
        logIn("s3ss10n", shop("s3ss10n", "5", "6", "7", "8"));
        view(id, R.id.dash_refresh).performClick();
        // Waits for the new sales value as well as for the progress to end, so the old figures
        // can't pass the check.
        await(() -> text(id, R.id.prc_value).equals("5 원") && !shown(id, R.id.refresh_prg));
        assertFigures(id, "5 원", "6 건", "7 명", "8 명");
        assertEquals(today(), text(id, R.id.title_date));
    }

    @Test
    public void logoAndMessageOpenTheApp() {
        int id = place();
        Application app = RuntimeEnvironment.getApplication();
        for (int tapped : new int[] {R.id.wisa_logo, R.id.exception_layout}) {
            view(id, tapped).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // activity its own tap started.
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private static CordovaWebView webViewOf(MainActivity activity) {
        // Casts the activity's view with id 100 to an EngineView to reach the CordovaWebView and
        // its plugin manager.
        return ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
    }

    @Test
    public void webLayerRefreshSignalRefreshesEveryWidget() throws Exception {
        // The activity is set up first so the WisaAppWidget plugin is registered. Both widgets are
        // placed before login, so they start out showing the login message.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int first = place();
        int second = place();
        logIn("s3ss10n", shop("s3ss10n", "1000", "2", "3", "4"));

        // exec takes the service, action, callback id and a JSON argument string; one
        // refreshSignal must refresh every placed widget.
        webViewOf(activity).getPluginManager().exec("WisaAppWidget", "refreshSignal", "WisaAppWidget1", "[]");
        for (int id : new int[] {first, second}) {
            await(() -> !shown(id, R.id.exception_layout) && !shown(id, R.id.refresh_prg));
            assertFigures(id, "1,000 원", "2 건", "3 명", "4 명");
        }
    }

    @Test
    public void tellsCordovaWhichActionsItHandles() throws Exception {
        CordovaWebView webView = webViewOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("WisaAppWidget");
        CallbackContext callback = new CallbackContext("WisaAppWidget1", webView);
        assertTrue(plugin.execute("refreshSignal", "[]", callback));
        assertTrue(plugin.execute("setupWidget", "[]", callback));
        // Returning false for an unknown action lets Cordova report it as invalid.
        assertFalse(plugin.execute("unknown", "[]", callback));
    }
}
