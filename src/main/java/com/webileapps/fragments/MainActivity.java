/*
 * Activity that hosts the Cordova web view itself. onCreate reads the preferences and plugin
 * entries from config.xml, builds the interface and the web view, and loads the launch page. Each
 * later lifecycle, intent, configuration, activity-result and permission callback is passed to the
 * web view, its plugin manager or the Cordova interface. Those forwards use appView, which exists
 * only once onCreate has run.
 */
package com.webileapps.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONException;

/**
 * The app's activity: a support FragmentActivity, so the plugins can cast it, that hosts Cordova
 * itself and hands the lifecycle on to it, as CordovaActivity does.
 */
public class MainActivity extends FragmentActivity
{
    private CordovaInterfaceImpl cordovaInterface;
    private CordovaWebView appView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        cordovaInterface = new CordovaInterfaceImpl(this);
        // State saved by onSaveInstanceState goes back into the interface before the web view and
        // its plugins are created.
        if (savedInstanceState != null)
            cordovaInterface.restoreInstanceState(savedInstanceState);
        appView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, parser.getPreferences()));
        appView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
        // This must come after init, because the plugin manager exists only once the web view has
        // been initialised.
        cordovaInterface.onCordovaInit(appView.getPluginManager());
        setContentView(appView.getView());
        appView.loadUrl(parser.getLaunchUrl());
    }

    /** The web view that hosts the page and its plugin manager. */
    public CordovaWebView getAppView()
    {
        return appView;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        appView.handleStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        appView.handleResume(true);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        appView.handlePause(true);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        appView.handleStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        appView.handleDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        appView.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Configuration changes reach the plugins through the plugin manager, not through the web
        // view.
        appView.getPluginManager().onConfigurationChanged(newConfig);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options)
    {
        // The request code is recorded before the activity starts, so the interface can match the
        // result in onActivityResult.
        cordovaInterface.setActivityResultRequestCode(requestCode);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        cordovaInterface.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try
        {
            // A JSONException raised while passing the result on is only printed, so it never
            // leaves this callback.
            cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The interface writes its state into outState first; onCreate restores it from the same
        // bundle.
        cordovaInterface.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }
}
