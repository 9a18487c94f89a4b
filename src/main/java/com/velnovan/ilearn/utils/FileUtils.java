package com.velnovan.ilearn.utils;

import com.velnovan.plugins.cwencryptfilereader.CWEncryptFileReader;

public class FileUtils
{
    // Derives the AES key of the study material from the given string, as the file reader plugin does
    public static byte[] generateKey(String string) throws Exception
    {
        return CWEncryptFileReader.generateKey(string);
    }
}
