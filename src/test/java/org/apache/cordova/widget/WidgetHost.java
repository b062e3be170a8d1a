package org.apache.cordova.widget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import kr.co.wisa.smartwingadmin.R;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric's home screen for MyAppWidget, shared by the tests and StartApp: stores the login as
 * the web layer does, places widgets and reads what they show.
 */
public class WidgetHost {

    /** Stores the session and the shop's URL in NativeStorage, quoted as JavaScript's JSON.stringify does. */
    public static void logIn(String session, String shopUrl) {
        RuntimeEnvironment.getApplication().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).edit()
                .putString("wisa-admin-session", "\"" + session + "\"")
                .putString("wisa-admin-shopId", "\"" + shopUrl + "\"")
                .commit();
    }

    /**
     * Each call makes a new widget id and runs the provider's update for it, as a home screen does
     * on placement.
     */
    public static int place() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(MyAppWidget.class, R.layout.new_app_widget);
    }

    /**
     * The views are those Robolectric built from the RemoteViews last applied to this widget.
     */
    public static View view(int widgetId, int viewId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .getViewFor(widgetId).findViewById(viewId);
    }

    public static String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    public static boolean shown(int widgetId, int viewId) {
        return view(widgetId, viewId).getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper, its clock going on, until done holds; the fetch runs on its own thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds: about 10 s of real sleep and 100 s of looper time. It returns
        // without failing if done never holds, so callers assert afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Advancing the clock also runs delayed posts, which a plain idle would leave waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The sleep gives the fetch thread time to progress between looper runs.
            Thread.sleep(10);
        }
    }
}
