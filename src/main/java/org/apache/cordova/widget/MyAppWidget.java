/*
 * Home-screen widget that shows today's date and dashboard figures fetched from the shop's server.
 * Login state comes from the NativeStorage shared preferences, held in a static field that the
 * entry points reload when it is missing. With a session and a shop id present, runNetworkTask
 * hands one RemoteViews to a WisaWidgetTask, which fetches the figures and later republishes the
 * views. Refresh taps return to onReceive as a private broadcast carrying the widget id, and an
 * ACTION_APPWIDGET_UPDATE broadcast re-runs onUpdate for every placed instance.
 */
package org.apache.cordova.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.wisa.smartwingadmin.MainActivity;
import kr.co.wisa.smartwingadmin.R;

/**
 * Implementation of App Widget functionality.
 */
public class MyAppWidget extends AppWidgetProvider {

    private static final String ACTION_WIDGET_UPDATE = "org.apache.cordova.widget.MyAppWidget.action.ACTION_WIDGET_UPDATE";
    /**
     * Static, so every receiver instance shares it. It is lost when the process dies, which is why
     * entry points check or reload it before use.
     */
    public static SharedPreferences sharedPreferences;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        sharedPreferences = context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);

        for (int i=0; i<appWidgetIds.length; i++) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.new_app_widget);

            Intent intent = new Intent(context, MyAppWidget.class);
            intent.setAction(ACTION_WIDGET_UPDATE);
            intent.putExtra("type", "refresh");
            intent.putExtra("appWidgetId", appWidgetIds[i]);
            // Using the widget id as the request code keeps one PendingIntent per widget. With a
            // shared code, intents that differ only in extras would be merged, and every refresh
            // button would report the same id.
            PendingIntent pending = PendingIntent.getBroadcast(context, appWidgetIds[i], intent, 0);

            Intent intent2 = new Intent(context, MainActivity.class);
            PendingIntent launchIntent = PendingIntent.getActivity(context, 0, intent2, 0);


            views.setTextViewText(R.id.title_date, getTodayDateFormat());


            // A missing key reads as the sentinel "empty". Either value being absent, or stored as
            // that literal word, shows the login-required message and skips the fetch.
            if(sharedPreferences.getString("wisa-admin-session", "empty").equals("empty") || sharedPreferences.getString("wisa-admin-shopId", "empty").equals("empty")){
                views.setTextViewText(R.id.exception_text, "로그인이 필요합니다.");
                views.setViewVisibility(R.id.exception_layout, View.VISIBLE);
            }else{
                views.setViewVisibility(R.id.exception_layout, View.GONE);
                Log.v("dkdkd111k", "session present");

                // The task shares this RemoteViews object, so the click intents set below are also
                // carried by the updates it publishes later. Its onPreExecute runs inside execute
                // and pushes a spinner update before the full update below.
                runNetworkTask(appWidgetManager, appWidgetIds[i], views);
            }

            views.setOnClickPendingIntent(R.id.dash_refresh, pending);
            views.setOnClickPendingIntent(R.id.exception_layout, launchIntent);
            views.setOnClickPendingIntent(R.id.wisa_logo, launchIntent);


            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }

    }

    @Override
    public void onEnabled(Context context) {
        if(sharedPreferences==null) sharedPreferences = context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        else return;
    }

    @Override
    public void onDisabled(Context context) {

    }
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);

        Log.d("update:::::3333 ","mmmmm");
        if(ACTION_WIDGET_UPDATE.equals(intent.getAction())){
            Log.d("update:::::11 ","mmmmm");
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.new_app_widget);
            // The refresh intent stores the id under "appWidgetId", the value of EXTRA_APPWIDGET_ID.
            // When the extra is absent, -1 is used.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            String currentDate = getTodayDateFormat();
            views.setTextViewText(R.id.title_date, currentDate);
            // The static preferences can be null here when the process was started only to deliver
            // this broadcast.
            if(sharedPreferences==null) sharedPreferences = context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
            runNetworkTask(mgr, appWidgetId, views);
        }

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            Log.d("update:::::22 ","mmmmm");
            // The ids come from the manager rather than the intent, so an update broadcast without
            // extras, like the one the plugin sends, still refreshes every placed instance of this
            // widget.
            int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context.getPackageName(), MyAppWidget.class.getName()));

            Log.d("update:::::3.2 ",""+appWidgetIds);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                Log.d("update:::::3.1 ","run run run!");
                onUpdate(context, mgr, appWidgetIds);
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
    }

    public void runNetworkTask(AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views){
        ContentValues contentValues = new ContentValues();

        contentValues.put("exec_file", "api/openapi.exe.php");
        contentValues.put("urlfix", "Y");
        contentValues.put("action", "dashboard");

        // Stored values are stripped of double quotes before use, so a shop id stored as "x" with
        // quotes yields the URL x/main/exec.php. With no shop id stored, the URL becomes
        // empty/main/exec.php, which has no protocol. The request layer then returns login_error,
        // and the task shows the login-required message.
        contentValues.put("hash", sharedPreferences.getString("wisa-admin-session", "empty").replace("\"", ""));

        WisaWidgetTask widgetTask = new WisaWidgetTask(sharedPreferences.getString("wisa-admin-shopId", "empty").replace("\"", "")+"/main/exec.php", contentValues, appWidgetManager, appWidgetId, views);
        widgetTask.execute();
    }

    /**
     * Formats the current time in the device's default time zone as a four-digit year, month and
     * day separated by dots.
     */
    public String getTodayDateFormat(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");

        Date today = new Date();
        return simpleDateFormat.format(today);

    }
}
