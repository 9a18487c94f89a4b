/*
 * Cordova plugin that dispatches five actions from the web layer: hashing a password, unpacking a
 * zip beside itself, listing subfolders with a preview image, listing .mp4 and .pdf files, and
 * opening a file in another app with a MIME type guessed from its name. Folder arguments are taken
 * relative to external storage, and lists come back as a single string joined with ';'. Each
 * action reads only args[0] and answers through the callback; openFile reports success as soon as
 * the viewer activity has been started.
 */
package com.velnovan.plugins.cwplugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CWPlugin extends CordovaPlugin
{
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {

        // The result turns false only for an unknown action or an IOException from openFile; in
        // that second case no callback is sent, and Cordova answers the call as an invalid action.
        boolean pluginResult = true;

        if (action.equals("encryptPassword"))
        {
            String password = args.getString(0);
            encryptPassword(password, callbackContext);
        }
        else if (action.equals("extractFile"))
        {
            Log.e("CWPlugin : extractFile, args", args.toString()+ " , Action : "+action);

            String zip = args.getString(0);
            Log.e("CWPlugin : extractFile, ZIP", zip);
            extractFile(zip, callbackContext);
        }
        else if (action.equals("getDirectories"))
        {
            Log.e(" CWPlugin", "In getDirectories >>> : " + args.getString(0));
            String directory = args.getString(0);
            getDirectories(directory, callbackContext);
        }
        else if (action.equals("getFiles"))
        {
            Log.e(" CWPlugin", "In getFiles >>> : " + args.getString(0));
            String directory = args.getString(0);
            getFiles(directory, callbackContext);
        }
        else if (action.equals("openFile"))
        {
            Log.e(" CWPlugin", "In openFile >>> : " + args.getString(0));
            try
            {
                openFile(args.getString(0));
                callbackContext.success();
            }
            catch (IOException e)
            {
                pluginResult = false;
            }
        }
        else
        {
            pluginResult = false;
        }

        return pluginResult;
    }

    // Hashes the password with SHA and returns it Base64-encoded
    private void encryptPassword(String password, CallbackContext callbackContext)
    {
        // A null or empty password goes to the error callback and nothing is hashed.
        if (password != null && password.length() > 0)
        {
            MessageDigest md = null;
            try
            {
                // "SHA" names SHA-1, whose digest is 20 bytes.
                md = MessageDigest.getInstance("SHA");
            }
            catch (NoSuchAlgorithmException e)
            {
                 Log.e("encryptPassword", " Error >>> : " + e);
            }
            try
            {
                md.update(password.getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                Log.e("CWPlugin : encryptPassword", " Error >>> : " + e);
            }
            // 20 digest bytes encode to 28 Base64 characters; Base64.DEFAULT also adds a trailing
            // newline, so the web side gets 29 characters.
            String encryptedPwd = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            Log.e("CWPlugin : encryptPassword", " EncryptedPassword generated");
            callbackContext.success(encryptedPwd);
        }
        else
        {
            callbackContext.error("encryptPassword(), Expected one non-empty string argument.");
        }
    }

    // Extracts the given zip file
    private void extractFile(String zip, CallbackContext callbackContext)
    {
        if (zip != null && zip.length() > 0)
        {
            try
            {
                // Keeps everything before the last '/', with its trailing slash, so
                // "/sdcard/course/pack.zip" yields the output folder "/sdcard/course/".
                String[] dirName = zip.split("/");
                String outputDir = "";
                for (int i = 0; i < dirName.length - 1; i++)
                {
                    outputDir += dirName[i] + "/";
                }

                // Entries are extracted in zip order; the first one that throws stops the loop and
                // leads to the error callback, and entries written before it stay on disk.
                try (ZipFile zipfile = new ZipFile(zip))
                {
                    for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements();)
                    {
                        ZipEntry zipEntry = e.nextElement();
                        unzipEntry(zipfile, zipEntry, outputDir);
                    }
                }

                callbackContext.success("success");
            }
            catch (Exception e)
            {
                Log.e("CWPlugin : extractFile, Error : ", e.toString());
                callbackContext.error("CWPlugin : extractFile, Error : " + e.toString());
            }
        }
        else
        {
            callbackContext.error("extractFile(), Expected one non-empty string argument.");
        }
    }

    // Extracts an entry from the given .zip file
    private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException
    {
        // Refuse entries whose names would place them outside the output directory
        String outputDirPath = new File(outputDir, ".").getCanonicalPath();
        // The trailing separator stops a sibling with a longer name from passing the prefix test:
        // "/sdcard/ab/x" does not start with "/sdcard/a/".
        if (!outputDirPath.endsWith(File.separator))
        {
            outputDirPath += File.separator;
        }
        if (!new File(outputDir, entry.getName()).getCanonicalPath().startsWith(outputDirPath))
        {
            throw new IOException("CWPlugin : unzipEntry, Entry outside target dir: " + entry.getName());
        }

        // A directory entry only creates its folder; no data is copied for it.
        if (entry.isDirectory())
        {
            createDir(new File(outputDir, entry.getName()));
            return;
        }

        File outputFile = new File(outputDir, entry.getName());
        // The parent can be missing when the zip has no separate directory entries, or lists them
        // after their files.
        if (!outputFile.getParentFile().exists())
        {
            createDir(outputFile.getParentFile());
        }

        Log.e("CWPlugin : unzipEntry", "Extracting: " + entry);
        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

        // The finally block closes both streams even when the copy fails partway.
        try
        {
            IOUtils.copy(inputStream, outputStream);
        }
        finally
        {
            outputStream.close();
            inputStream.close();
        }
    }

    // Creates the given name directory
    private void createDir(File dir)
    {
        Log.e("CWPlugin : createDir", "Creating dir " + dir.getName());
        // mkdirs also returns false when the folder already exists, so isDirectory tells that case
        // from a real failure; the RuntimeException reaches extractFile's catch and becomes an
        // error callback.
        if (!dir.mkdirs() && !dir.isDirectory())
        {
            throw new RuntimeException("CWPlugin : createDir, Can not create dir " + dir);
        }
    }

    // To get all the directories from the given directory path
    private void getDirectories(String rootDirectory, CallbackContext callbackContext)
    {
        // Builds "name|imagePath;" for each subfolder, with "NoImage" when none is found, for
        // example "Math|/storage/emulated/0/root/Math/cover.jpg;Art|NoImage;".
        String directoryLst = "";
        try
        {
            // If the root is not a folder, listDirectoryNames creates it and returns an empty
            // list, and the success callback then carries an empty string.
            ArrayList<String> directoryList = listDirectoryNames(rootDirectory);

            if (directoryList.size() > 0)
            {
                for (String s : directoryList)
                {
                    File directory = new File(Environment.getExternalStorageDirectory().toString() + "/" + rootDirectory + "/" + s);

                    // If listFiles returns null, for example for an unreadable folder, the
                    // NullPointerException is caught below and becomes an error callback.
                    File[] filesList = directory.listFiles(new FilterFilesByImageExtension());

                    String img = "NoImage";
                    if (filesList.length > 0)
                    {
                        // Uses the first match in listFiles order, which the platform does not
                        // sort.
                        img = filesList[0].getAbsolutePath();
                        Log.e("CWPlugin : getDirectories", "Img Absolute Path: " + img);
                    }
                    directoryLst += s + "|" + img + ";";
                }
            }
            callbackContext.success(directoryLst);
        }
        catch (Exception e)
        {
            callbackContext.error("CWPlugin : getDirectories, Error : " + e.toString());
        }
    }

    // To get mp4 and pdf files from the given directory path
    private void getFiles(String rootDirectory, CallbackContext callbackContext)
    {
        String filesLst = "";
        try
        {
            File directory = new File(Environment.getExternalStorageDirectory().toString() + "/" + rootDirectory);

            // A missing folder makes listFiles return null, and the exception it causes goes to
            // the error callback instead of an empty list.
            File[] filesList = directory.listFiles(new FilterFilesByMp4OrPdfExtension());

            if (filesList.length > 0)
            {
                for (File file : filesList)
                {
                    String filePath = file.getAbsolutePath();
                    Log.e("CWPlugin : getFiles", "File Absolute Path: " + filePath);
                    // Each path ends with ';', so the string ends with a separator, and it is
                    // empty when no file matches.
                    filesLst += filePath + ";";
                }
            }
            callbackContext.success(filesLst);
        }
        catch (Exception e)
        {
            callbackContext.error("CWPlugin : getFiles, Error : " + e.toString());
        }
    }

    // Opens up the selected file
    private void openFile(String url) throws IOException
    {
        Uri uri = Uri.parse(url);
        Intent intent = null;
        // Checks are substring tests, and the first match wins, so ".docx" is caught by ".doc",
        // ".xlsx" by ".xls", and "notes.pdf.txt" opens as a PDF.
        if (url.contains(".doc") || url.contains(".docx"))
        {
            // Word document
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/msword");
        }
        else if (url.contains(".pdf"))
        {
            // PDF file
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
        }
        else if (url.contains(".ppt") || url.contains(".pptx"))
        {
            // Powerpoint file
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
        }
        else if (url.contains(".xls") || url.contains(".xlsx"))
        {
            // Excel file
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.ms-excel");
        }
        else if (url.contains(".rtf"))
        {
            // RTF file
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/rtf");
        }
        else if (url.contains(".wav"))
        {
            // WAV audio file
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "audio/x-wav");
        }
        else if (url.contains(".gif"))
        {
            // GIF file
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/gif");
        }
        else if (url.contains(".jpg") || url.contains(".jpeg"))
        {
            // JPG file
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/jpeg");
        }
        else if (url.contains(".txt"))
        {
            // Text file
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "text/plain");
        }
        else if (url.contains(".mpg") || url.contains(".mpeg") || url.contains(".mpe") || url.contains(".mp4") || url.contains(".avi"))
        {
            // Video files
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
        }
        else
        {
            // Other type of file
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "*/*");
        }

        // The intent is started from the Cordova activity, and the system picks the app that
        // handles the MIME type.
        this.cordova.getActivity().startActivity(intent);
    }

    // Filter class for .jpg or .png format files
    public class FilterFilesByImageExtension implements FilenameFilter
    {
        @Override
        public boolean accept(File dir, String name)
        {
            // The match is case-sensitive, so "photo.JPG" is not treated as an image.
            return (name.endsWith(".jpg") || name.endsWith(".png"));
        }
    }

    // Filter class for .mp4 or .pdf format files
    public class FilterFilesByMp4OrPdfExtension implements FilenameFilter
    {
        @Override
        public boolean accept(File dir, String name)
        {
            // Case-sensitive too: "clip.MP4" is left out of the list.
            return (name.endsWith(".mp4") || name.endsWith(".pdf"));
        }
    }

    // To get all the directories from the Environmental path + given directory path
    public static ArrayList<String> listDirectoryNames(String rootDirectory)
    {
        ArrayList<String> returnList = new ArrayList<String>();
        // The argument is joined to the external storage root, so "courses" means the courses
        // folder at that root.
        File f = new File(Environment.getExternalStorageDirectory() + "/" + rootDirectory);
        if (f.isDirectory())
        {
            for (File c : f.listFiles())
            {
                if (c.isDirectory())
                {
                    // Only the folder's name is collected; callers rebuild the full path
                    // themselves.
                    returnList.add(c.getName());
                    Log.e("Utils", "Directory : " + c.getName());
                }
            }
        }
        else
        {
            // A root that is missing, or that is not a folder, goes to _dirChecker, and the list
            // comes back empty.
            _dirChecker(f);
        }
        return returnList;
    }

    // Creates the specified directory
    public static void _dirChecker(File f)
    {
        if (!f.isDirectory())
        {
            // The result of mkdirs is ignored, so a failed create still leaves the caller with an
            // empty list.
            f.mkdirs();
        }
    }
}
