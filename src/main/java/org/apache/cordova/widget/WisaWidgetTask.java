/*
 * Fetches the dashboard figures for one widget on a background thread and draws them into the
 * widget. onPreExecute shows a spinner, doInBackground posts the form fields through
 * RequestHttpURLConnection, and onPostExecute either shows an error or login message via
 * printException or fills the four values from the JSON reply. Every path ends by hiding the
 * spinner two seconds later and publishing the RemoteViews, which the caller also holds and has
 * already given its click intents.
 */
package org.apache.cordova.widget;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DecimalFormat;

import kr.co.wisa.smartwingadmin.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WisaWidgetTask extends AsyncTask<Void, Void, String> {

    private String url;
    private ContentValues values;
    private AppWidgetManager appWidgetManager;
    private int appWidgetId;
    /**
     * Mutated across the task's callbacks. Each updateAppWidget call sends its whole accumulated
     * state.
     */
    private RemoteViews views;

    public WisaWidgetTask(String url, ContentValues values, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views) {
        this.url = url;
        this.values = values;
        this.appWidgetManager = appWidgetManager;
        this.appWidgetId = appWidgetId;
        this.views = views;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // 로딩 애니메이션 시작
        views.setViewVisibility(R.id.refresh_prg, View.VISIBLE);
        views.setViewVisibility(R.id.dash_refresh, View.GONE);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    protected String doInBackground(Void... params) {
        // Returns the reply body, null for a status other than 200, or one of connect_error,
        // login_error or io_error on failure.
        return new RequestHttpURLConnection().request(url, values);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        try {
            // Exception 처리
            if (printException(s) == false) return;

            // A body that is not JSON, or that lacks status or any of the four figures, throws
            // JSONException. The catch only prints it, so any fields already set stay set, and the
            // finally block still publishes.
            JSONObject root = new JSONObject(s);

            // Any status other than "N" counts as success.
            if(!root.getString("status").equals("N")){
                views.setViewVisibility(R.id.exception_layout, View.GONE);
                Log.v("info 1", root.getString("today_prc"));
                Log.v("info 2", root.getString("today_cnt"));
                Log.v("info 3", root.getString("today_join"));
                Log.v("info 4", root.getString("today_visit"));

                // Each figure is grouped by thousands and given its unit suffix; a non-numeric
                // value shows as 0.
                String prcValue = formatString(root.getString("today_prc"));
                String cntValue = formatString(root.getString("today_cnt"));
                String joinValue = formatString(root.getString("today_join"));
                String visitValue = formatString(root.getString("today_visit"));

                views.setTextViewText(R.id.prc_value, prcValue + " 원");
                views.setTextViewText(R.id.cnt_value, cntValue + " 건");
                views.setTextViewText(R.id.join_value, joinValue+ " 명");
                views.setTextViewText(R.id.visit_value, visitValue+ " 명");
            }else{
                views.setTextViewText(R.id.exception_text, "로그인이 필요합니다.");
                views.setViewVisibility(R.id.exception_layout, View.VISIBLE);
                views.setTextViewText(R.id.prc_value, "-");
                views.setTextViewText(R.id.cnt_value, "-");
                views.setTextViewText(R.id.join_value, "-");
                views.setTextViewText(R.id.visit_value, "-");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException ne){
            ne.printStackTrace();
        } finally {
            // The spinner is kept for at least 2 seconds so a fast reply still shows visible
            // feedback, and is put away after an error too. Only the final update call publishes
            // the new figures.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    views.setViewVisibility(R.id.refresh_prg, View.GONE);
                    views.setViewVisibility(R.id.dash_refresh, View.VISIBLE);
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                }
            }, 2000);
        }
    }


    /**
     * Parses the value as a double and formats it with grouping and no decimals, so "1234567"
     * gives 1,234,567 and "12.6" gives 13. The grouping separator follows the default locale. An
     * unparsable or null value becomes "0".
     */
    public String formatString(String value){
        String formatValue = value;
        DecimalFormat precFormat = new DecimalFormat("###,###");

        try{
            formatValue = precFormat.format(Double.parseDouble(value));
        }catch (Exception e){
            formatValue = "0";
            Log.v("eerrr", e.toString());
        }
        return formatValue;
    }

    /**
     * Returns false when the reply is a failure marker, after publishing a message with dashed-out
     * figures, so onPostExecute stops before parsing; true means s is a body to parse.
     * login_error, which the request layer returns for a malformed URL, shows the login-required
     * message. Null (a status other than 200), connect_error and io_error show the
     * connection-problem message.
     */
    public boolean printException(String s){

        if ("login_error".equals(s)) {
            views.setTextViewText(R.id.exception_text, "로그인이 필요합니다.");
            views.setViewVisibility(R.id.exception_layout, View.VISIBLE);
            views.setTextViewText(R.id.prc_value, "-");
            views.setTextViewText(R.id.cnt_value, "-");
            views.setTextViewText(R.id.join_value, "-");
            views.setTextViewText(R.id.visit_value, "-");
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return false;

        } else if (s == null || s.equals("connect_error") || s.equals("io_error")) {
            views.setTextViewText(R.id.exception_text, "인터넷 연결이 원활하지 않습니다.");
            views.setViewVisibility(R.id.exception_layout, View.VISIBLE);

            views.setTextViewText(R.id.prc_value, "-");
            views.setTextViewText(R.id.cnt_value, "-");
            views.setTextViewText(R.id.join_value, "-");
            views.setTextViewText(R.id.visit_value, "-");
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return false;

        }else{
            return true;
        }

    }

}
