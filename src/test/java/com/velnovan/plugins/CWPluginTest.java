/*
 * Runs each CWPlugin action through the plugin bridge on files built under external storage, then
 * checks the result's status and text. The tests cover the password hash text and unzipping beside
 * the archive, including refusing an entry that climbs out. They also cover listing folders with
 * their first image, listing videos and PDFs, and picking a MIME type from the extension when
 * opening a file.
 */
package com.velnovan.plugins;

import android.content.Intent;
import android.net.Uri;

import com.velnovan.ilearn.AppTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.PluginResult.Status;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CWPluginTest extends AppTest
{
    @Test
    public void encryptPasswordGivesBase64OfSha1() throws Exception
    {
        execute("CWPlugin", "encryptPassword", "secret");
        // The expected text ends in a newline, as the plugin's Base64 output gives it.
        assertResult(Status.OK, "5en6G6MezRroT3XKqkdPOmY/BfQ=\n");
        // An empty password gives ERROR.
        execute("CWPlugin", "encryptPassword", "");
        assertEquals(Status.ERROR.ordinal(), result.getStatus());
    }

    @Test
    public void extractFileUnzipsBesideTheArchive() throws Exception
    {
        File zip = zip("packs/pack.zip", "lesson/", "lesson/a.txt", "b.txt");
        execute("CWPlugin", "extractFile", zip.getPath());
        assertResult(Status.OK, "success");
        assertEquals("lesson/a.txt", Files.readString(new File(zip.getParent(), "lesson/a.txt").toPath()));
        assertEquals("b.txt", Files.readString(new File(zip.getParent(), "b.txt").toPath()));
        // Extracting again over the files already written still succeeds.
        execute("CWPlugin", "extractFile", zip.getPath());
        assertResult(Status.OK, "success");
    }

    @Test
    public void extractFileRefusesNoArchiveAndEntriesOutsideItsFolder() throws Exception
    {
        // An empty path gives ERROR.
        execute("CWPlugin", "extractFile", "");
        assertEquals(Status.ERROR.ordinal(), result.getStatus());
        // The entry ../x would resolve to storage/x, one level above the archive's folder, so the
        // action must fail and write no such file.
        execute("CWPlugin", "extractFile", zip("packs/evil.zip", "../x").getPath());
        assertEquals(Status.ERROR.ordinal(), result.getStatus());
        assertFalse(new File(storage, "x").exists());
    }

    @Test
    public void getDirectoriesGivesEachFolderWithItsFirstImage() throws Exception
    {
        File image = new File(storage, "courses/a/t.png");
        // Builds one folder that holds an image and one that holds none.
        assertTrue(image.getParentFile().mkdirs() && image.createNewFile() && new File(storage, "courses/b").mkdir());
        execute("CWPlugin", "getDirectories", "courses");
        // Each folder is written as name|first image;, with NoImage when it has none. The length
        // check below rules out any other entries.
        assertTrue(result.getStrMessage().contains("a|" + image.getAbsolutePath() + ";"));
        assertTrue(result.getStrMessage().contains("b|NoImage;"));
        assertEquals(("a|" + image.getAbsolutePath() + ";b|NoImage;").length(), result.getStrMessage().length());

        // A missing folder gives an empty OK result and is created.
        execute("CWPlugin", "getDirectories", "missing");
        assertResult(Status.OK, "");
        assertTrue(new File(storage, "missing").isDirectory());
    }

    @Test
    public void getFilesGivesVideosAndPdfs() throws Exception
    {
        File videos = new File(storage, "videos");
        videos.mkdirs();
        for (String name : new String[] {"v.mp4", "d.pdf", "n.txt"})
        {
            new File(videos, name).createNewFile();
        }
        execute("CWPlugin", "getFiles", "videos");
        assertTrue(result.getStrMessage().contains(new File(videos, "v.mp4").getAbsolutePath() + ";"));
        assertTrue(result.getStrMessage().contains(new File(videos, "d.pdf").getAbsolutePath() + ";"));
        // The .txt file is left out of the list.
        assertFalse(result.getStrMessage().contains("n.txt"));

        execute("CWPlugin", "getFiles", "missing");
        // A missing folder gives ERROR here, unlike getDirectories.
        assertEquals(Status.ERROR.ordinal(), result.getStatus());
    }

    @Test
    public void openFileViewsByExtension() throws Exception
    {
        assertTrue(execute("CWPlugin", "openFile", "file:///sdcard/notes.pdf"));
        // The started ACTION_VIEW intent is read back from the activity's shadow.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("file:///sdcard/notes.pdf"), intent.getData());
        assertEquals("application/pdf", intent.getType());

        execute("CWPlugin", "openFile", "file:///sdcard/notes.xyz");
        assertEquals("*/*", shadowOf(activity).getNextStartedActivity().getType());
        // An unknown action makes execute return false.
        assertFalse(execute("CWPlugin", "unknownAction", "x"));
    }

    // A zip at the path under external storage, each entry's content its name
    private File zip(String path, String... entries) throws Exception
    {
        File zip = new File(storage, path);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            for (String entry : entries)
            {
                out.putNextEntry(new ZipEntry(entry));
                // Names ending in / are folders and get no content.
                out.write(entry.endsWith("/") ? new byte[0] : entry.getBytes());
            }
        }
        return zip;
    }
}
