package kr.co.wisa.smartwingadmin;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: loads the launch URL that res/xml/config.xml names.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must come first: it reads config.xml, which sets launchUrl.
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
