/*
 * Encrypts a fixed text with AES under a known key into files under external storage, then checks
 * that the text comes back. Videos come back through an http URL, from both the plugin and
 * MainActivity. A PDF comes back as a decrypted sample.pdf, both with the Crypto provider and
 * after it is removed. A missing file gives an error, and a .txt path is passed through as given.
 */
package com.velnovan.plugins;

import com.velnovan.ilearn.AppTest;
import com.velnovan.ilearn.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.Security;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.PluginResult.Status;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

public class CWEncryptFileReaderTest extends AppTest
{
    private final byte[] plain = "study material".getBytes();
    // The key that the "Crypto" provider of Android 7 derives from "password", which encrypted the study material
    private final byte[] platformKey = HexFormat.of().parseHex("5da256d42589d47f7bc513d72644b688");

    @Test
    public void getUrlStreamsAnEncryptedVideo() throws Exception
    {
        // The space in the name checks that the served URL still finds the file.
        execute("CWEncryptFileReader", "getUrl", encrypted("xpress/studymaterial/lesson one.mp4").getPath());
        assertTrue(result.getStrMessage().startsWith("http://"));
        assertArrayEquals(plain, fetch(result.getStrMessage()));
    }

    @Test
    public void getUrlDecryptsAPdfAndPassesOtherPaths() throws Exception
    {
        File sample = new File(storage, "xpress/studymaterial/sample.pdf");
        execute("CWEncryptFileReader", "getUrl", encrypted("xpress/studymaterial/notes.pdf").getPath());
        // The PDF is decrypted to sample.pdf in the study material folder, not beside its source.
        assertResult(Status.OK, sample.getPath());
        assertArrayEquals(plain, Files.readAllBytes(sample.toPath()));

        // Android 9 and later have no "Crypto" provider: the same key still reads the study material
        Security.removeProvider("Crypto");
        // The file is deleted so the next check sees one written after the provider was removed.
        sample.delete();
        execute("CWEncryptFileReader", "getUrl", encrypted("xpress/studymaterial/notes.pdf").getPath());
        assertResult(Status.OK, sample.getPath());
        assertArrayEquals(plain, Files.readAllBytes(sample.toPath()));

        execute("CWEncryptFileReader", "getUrl", new File(storage, "missing.pdf").getPath());
        // A missing file gives ERROR with the text NULL.
        assertResult(Status.ERROR, "NULL");
        execute("CWEncryptFileReader", "getUrl", "/sdcard/notes.txt");
        assertResult(Status.OK, "/sdcard/notes.txt");
    }

    @Test
    public void securedVideoPathServesTheDecryptedVideo() throws Exception
    {
        assertArrayEquals(plain, fetch(MainActivity.getSecuredVideoPath(encrypted("video.mp4").getPath())));
    }

    // The plain bytes, encrypted as the study material is, in a file under external storage
    private File encrypted(String path) throws Exception
    {
        // Plain "AES" takes the provider's default mode and padding, so the reader must decrypt
        // with the same defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(platformKey, "AES"));
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), cipher.doFinal(plain));
        return file;
    }

    private byte[] fetch(String url) throws Exception
    {
        // Reads the whole body served at the URL.
        try (InputStream in = new URL(url).openStream())
        {
            return in.readAllBytes();
        }
    }
}
