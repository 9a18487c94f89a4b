/*
 * Starts the Cordova web view at its launch URL and offers a static helper that turns an encrypted
 * video path into a URL served by a local HTTP server, which is given an AES decrypting cipher.
 * The server is kept in a static field, so each call stops the previous server before starting a
 * new one, and URLs from earlier calls point at a stopped server.
 */
package com.velnovan.ilearn;

import android.os.Bundle;
import android.util.Log;

import com.velnovan.ilearn.utils.FileUtils;

import fr.maxcom.http.LocalSingleHttpServer;
import fr.maxcom.libmedia.Licensing;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    /**
     * Static, so it is shared by every caller in the process and replaced on each
     * getSecuredVideoPath call.
     */
    public static LocalSingleHttpServer mServer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // launchUrl comes from CordovaActivity's configuration and is loaded before the licensing
        // call.
        loadUrl(launchUrl);

        Licensing.allow(this);
    }

    public static String getSecuredVideoPath(String videoPath)
    {
        Log.d("XpressPhonegap", "getSecuredVideoPath path:" + videoPath);
        String uri = null;
        try
        {
            Cipher cipher = Cipher.getInstance("AES");
            String key = "password";

            // The key bytes come from FileUtils.generateKey on the fixed string; "AES" with no
            // mode or padding takes the provider's default transformation.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(FileUtils.generateKey(key), "AES"));

            // Stops the old server first so that at most one server is running.
            if (mServer != null)
            {
                mServer.stop();
            }
            mServer = new LocalSingleHttpServer();
            mServer.setCipher(cipher);
            mServer.start();

            // If any step above throws, one of the catch blocks below sets uri to null, so callers
            // get either a URL or null.
            uri = mServer.getURL(videoPath);
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
            uri = null;
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            uri = null;
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
            uri = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            uri = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            uri = null;
        }
        return uri;
    }
}
