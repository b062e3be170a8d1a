package kr.co.wisa.smartwingadmin;

import static org.apache.cordova.widget.WidgetHost.await;
import static org.apache.cordova.widget.WidgetHost.logIn;
import static org.apache.cordova.widget.WidgetHost.place;
import static org.apache.cordova.widget.WidgetHost.shown;
import static org.apache.cordova.widget.WidgetHost.text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shopserver.ShopServer;

/**
 * The app's start under Robolectric, its host here; README's start command runs it, the test
 * suite does not. It serves the shop stand-in with the figures of -Dfigures for the session of
 * -Dsession, stores that login as the web layer does, starts MainActivity, places one widget and
 * prints what the widget shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String session = System.getProperty("session", "demo-session");
        // Four comma-separated figures in the order ShopServer takes them: sales, orders, joins,
        // visits. Fewer than four throws here.
        String[] figures = System.getProperty("figures", "1234567,12,3,4567").split(",");
        ShopServer shop = new ShopServer(session, figures[0], figures[1], figures[2], figures[3]);
        try {
            logIn(session, shop.url());
            Robolectric.buildActivity(MainActivity.class).setup();
            int id = place();
            // Stops at the end of the fetch or at an error message. await returns after 1000
            // rounds without failing, so the figures printed may still be the placeholders.
            await(() -> !shown(id, R.id.refresh_prg) || shown(id, R.id.exception_layout));
            System.out.println("date:   " + text(id, R.id.title_date));
            System.out.println("sales:  " + text(id, R.id.prc_value));
            System.out.println("orders: " + text(id, R.id.cnt_value));
            System.out.println("joins:  " + text(id, R.id.join_value));
            System.out.println("visits: " + text(id, R.id.visit_value));
            if (shown(id, R.id.exception_layout)) {
                System.out.println("message: " + text(id, R.id.exception_text));
            }
        } finally {
            // Stopping in finally frees the port even when a read above throws.
            shop.stop();
        }
    }
}
