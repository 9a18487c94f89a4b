/*
 * Cordova plugin that answers the getUrl action for encrypted study files: a path containing .mp4
 * becomes a URL on a local HTTP server that is given a decrypting cipher, and a path containing
 * .pdf is decrypted in full to a fixed file under external storage. Both routes build their AES
 * key through generateKey from the same string, so the served stream and the file copy use one
 * key. The result goes back through the callback, as success with the path or as error with
 * "NULL".
 */
package com.velnovan.plugins.cwencryptfilereader;

import android.os.Environment;
import android.util.Log;

import fr.maxcom.http.LocalSingleHttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CWEncryptFileReader extends CordovaPlugin
{
    /**
     * Held per plugin instance; every video request stops it and replaces it with a fresh server.
     */
    LocalSingleHttpServer mServer;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // Any action other than getUrl returns false, which Cordova reports to the web side as an
        // unknown action.
        boolean pluginResult = false;

        if (action.equals("getUrl"))
        {
            Log.e(" CWEncryptFileReader", "In getUrl >>> : " + args.getString(0));
            String path = args.getString(0);
            getUrl(path, callbackContext);
            pluginResult = true;
        }

        return pluginResult;
    }

    // Gets a usable path for an encrypted video (streamed URL) or pdf (decrypted copy)
    private void getUrl(String path, CallbackContext callbackContext)
    {
        Log.d("CWEncryptFileReader", "getUrl path:" + path);
        // Matches a substring, case-insensitively, so "Intro.MP4" is a video; a path with neither
        // extension is passed back unchanged as a success.
        if (path.toLowerCase().contains(".mp4"))
        {
            path = getSecuredVideoPath(path);
        }
        else if (path.toLowerCase().contains(".pdf"))
        {
            // Every PDF is written under the same name, so each request overwrites the copy made
            // by the one before it.
            path = decryption(path, "sample.pdf");
        }

        // Null here means the server could not be set up or the decryption failed.
        if (path != null)
        {
            callbackContext.success(path);
        }
        else
        {
            callbackContext.error("NULL");
        }
    }

    /**
     * Gets the secured url for the video
     * @return Secured url of a video path
     */
    private String getSecuredVideoPath(String videoPath)
    {
        Log.d("CWEncryptFileReader", "getSecuredVideoPath path:" + videoPath);
        String uri = null;
        try
        {
            Cipher cipher = Cipher.getInstance("AES");
            String key = "password";

            // The key comes from the same derivation that encryptOrDecrypt uses, so the streamed
            // bytes are decrypted with the same key as the PDF copies.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(generateKey(key), "AES"));

            // Stops the previous server before the field is overwritten, so only one server is
            // running at a time.
            if (mServer != null)
            {
                mServer.stop();
            }
            mServer = new LocalSingleHttpServer();
            mServer.setCipher(cipher);
            mServer.start();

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
        return  uri;
    }

    /**
     * Decrypts the encrypted file
     * @return Gets the decrypted file uri path
     */
    private String decryption(String encryptedFilepath, String decryptedFileName)
    {
        String decryptionPath = null;
        try
        {
            File inFile = new File(encryptedFilepath);
            // The xpress/studymaterial folder is not created here; if it is missing,
            // FileOutputStream throws, the catch below swallows it and the method returns null.
            File outFile = new File(Environment.getExternalStorageDirectory() + File.separator + "xpress" + File.separator + "studymaterial" + File.separator + decryptedFileName);
            try (InputStream in = new FileInputStream(inFile); OutputStream out = new FileOutputStream(outFile))
            {
                // The path is set only when decrypt reports true; doCopy has already closed both
                // streams, and try-with-resources closes them again on exit.
                if( decrypt(in, out))
                {
                    decryptionPath = Environment.getExternalStorageDirectory() + File.separator + "xpress" + File.separator + "studymaterial" + File.separator + decryptedFileName;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return decryptionPath;
    }

    // Decrypts the input stream into the output stream
    private boolean decrypt(InputStream in, OutputStream out)
    {
        return encryptOrDecrypt(Cipher.DECRYPT_MODE, in, out);
    }

    /**
     * @return true is successful decryption else false
     */
    private boolean encryptOrDecrypt(int opmode, InputStream in, OutputStream out)
    {
        boolean returnFlag = true;
        try
        {
            // ENCRYPT_MODE wraps the input, so the bytes read out are ciphertext; DECRYPT_MODE
            // wraps the output, so plaintext is produced as the bytes are written.
            Cipher cipher = Cipher.getInstance("AES");
            if (opmode == Cipher.ENCRYPT_MODE)
            {
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(generateKey("password"), "AES"));
                CipherInputStream cin = new CipherInputStream(in, cipher);
                returnFlag = doCopy(cin, out);
            }
            else if (opmode == Cipher.DECRYPT_MODE)
            {
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(generateKey("password"), "AES"));
                // Closing cout inside doCopy finishes the cipher and writes the final, padded
                // block to out.
                CipherOutputStream cout = new CipherOutputStream(out, cipher);
                returnFlag = doCopy(in, cout);
            }
        }
        catch (Exception e)
        {
            returnFlag = false;
            e.printStackTrace();
        }
        catch (Throwable t)
        {
            returnFlag = false;
            t.printStackTrace();
        }
        return returnFlag;
    }

    // Copies the input stream to the output stream and closes both
    private boolean doCopy(InputStream is, OutputStream os) throws IOException
    {
        // Copies in 8192-byte chunks until read returns -1 at end of stream.
        byte[] bytes = new byte[8192];
        int numBytes;
        while ((numBytes = is.read(bytes)) != -1)
        {
            os.write(bytes, 0, numBytes);
        }
        os.flush();
        // The output is closed before the input, so a wrapping CipherOutputStream writes its last
        // block; the caller's streams are closed here as well.
        os.close();
        is.close();
        return true;
    }

    // Derives the AES key deterministically from the given string
    public static byte[] generateKey(String string) throws Exception
    {
        // The string's UTF-8 bytes seed the random source, and the 128-bit key is drawn from it,
        // so one string is meant to yield one 16-byte key on every call.
        byte[] keyStart = string.getBytes("UTF-8");
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        // Uses SHA1PRNG from the "Crypto" provider when that provider is registered; otherwise it
        // falls back to CryptoSha1Prng.
        SecureRandom sr = Security.getProvider("Crypto") != null ? SecureRandom.getInstance("SHA1PRNG", "Crypto") : new CryptoSha1Prng();
        sr.setSeed(keyStart);
        kgen.init(128, sr);
        return kgen.generateKey().getEncoded();
    }
}
