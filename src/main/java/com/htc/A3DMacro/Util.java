/*
 * Helpers for reading a whole file into memory and computing an MD5 digest, used by the depth
 * parser.
 */
package com.htc.A3DMacro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
    /**
     * Returns null for null input or when no MD5 provider is available.
     */
    public static byte[] MD5(byte[] buffIn)
    {
        byte[] bs = null;
        if(buffIn != null)
        {
            MessageDigest md5;
            try {
                md5 = MessageDigest.getInstance("MD5");
                md5.update(buffIn, 0, buffIn.length);
                bs = md5.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return bs;
    }

    public static byte[] readFile(String path)
    {
        File file = new File(path);
        // The buffer is sized before opening, so a missing file yields an empty array and an
        // unopenable one a zero-filled array of the file's length; a short single read throws
        // RuntimeException, which the IOException handlers do not catch.
        byte[] buffer = new byte[(int) file.length()];
        FileInputStream f = null;
        try {
            f = new FileInputStream(file);
            int ret = f.read(buffer);
            if(ret != file.length())
                throw new RuntimeException("failed to read content");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if(f != null)
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return buffer;
    }
}
