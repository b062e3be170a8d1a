/*
 * Cordova plugin that lets the web page ask for a widget refresh. refreshSignal broadcasts
 * ACTION_APPWIDGET_UPDATE with no extras and reports success right away, without waiting for the
 * widget to update. setupWidget only logs, and any other action returns false so that Cordova
 * reports it as unknown.
 */
package org.apache.cordova.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class WisaAppWidget extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("setupWidget")) {
            setupWidget(callbackContext);
            return true;
        }

        if(action.equals("refreshSignal")){
            Log.v("hihi111: ", "dsads");
            // The cast requires the host activity to be a CordovaActivity; any other activity
            // throws ClassCastException.
            sendSignal((CordovaActivity) this.cordova.getActivity(), callbackContext);
            return true;
        }


        return false;
    }

    private void setupWidget(CallbackContext callbackContext) {
        Log.v("widget", "succcccesssss");
    }

    public static void sendSignal(CordovaActivity context, CallbackContext callbackContext){
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(intent);
        callbackContext.success();
        Log.v("hihi222: ", "dsads");
    }

}
