/*
 * This is the base for tests that start MainActivity under Robolectric and call its Cordova
 * plugins directly. startApp registers the Crypto provider, builds the activity and gets its web
 * view. execute then runs a plugin action with the arguments as a JSON array and keeps the result
 * it sends back in the shared result field, which assertResult checks.
 */
package com.velnovan.ilearn;

import android.os.Environment;

import java.io.File;
import java.security.Security;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.harmony.security.provider.crypto.CryptoProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

// Starts the app as Android would; its plugins are run as the bridge runs them
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    protected MainActivity activity;
    protected CordovaWebView webView;
    protected PluginResult result;
    protected final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void startApp()
    {
        // The provider is registered before the activity starts, so plugins can get SHA1PRNG from
        // Crypto.
        Security.addProvider(new CryptoProvider());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
    }

    protected boolean execute(String service, String action, Object... args) throws JSONException
    {
        // Returns whether the plugin took the action. result holds only the last result sent, so
        // an action that sends none leaves the previous result in place.
        return webView.getPluginManager().getPlugin(service).execute(action, new JSONArray(args), new CallbackContext("test", webView)
        {
            @Override
            public void sendPluginResult(PluginResult pluginResult)
            {
                result = pluginResult;
            }
        });
    }

    protected void assertResult(PluginResult.Status status, String message)
    {
        // PluginResult keeps its status as the enum's ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }
}
