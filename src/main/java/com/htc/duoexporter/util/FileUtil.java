/*
 * Static file helpers: stream copies from a path or an asset to a destination path, recursive
 * deletion, string writing and asset reading. The copy and read methods move data in 1024-byte
 * chunks, log an IOException instead of throwing, and close their streams again in finally.
 * Callers therefore cannot tell a failed copy from a good one except by checking the destination.
 */
package com.htc.duoexporter.util;

import android.content.res.Resources;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class FileUtil {
	
	/**
	 * Returns the text after the last "/", e.g. "a/b/c.jpg" gives "c.jpg". Because split drops
	 * trailing empty strings, "a/b/" gives "b" and "/" gives null. A null path throws.
	 */
	public static String getFilename(final String filepath) {
        String ret = null;
        final String[] array = filepath.split("/");
        if (array != null && array.length > 0) {
            ret = array[array.length - 1];
        }
        return ret;
    }
	
	/**
	 * Null src or dst returns without doing anything. If reading fails partway, a partial copy is
	 * left at dst.
	 */
	public static void copyFile(String src, String dst)
	{
		if(src == null) return;
		if(dst == null) return;
		InputStream in = null;
		FileOutputStream out = null;
		
		boolean isSrcBitmapStream = false;
		FileOutputStream srcBitmapOut = null;
		
		try
		{
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			
			while((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}
			
			out.close();
			in.close();
			if(isSrcBitmapStream)
			{
				srcBitmapOut.close();
				srcBitmapOut = null;
			}
		} catch(IOException ex)	{
			Log.e("FileUtil", "failed to generate relative resources");
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
					
				} catch(IOException e)
				{
					e.printStackTrace();
				}			
			}
			
			if(out != null)
			{
				try
				{
					out.close();
					
				} catch(IOException e)
				{
					e.printStackTrace();
				}			
			}
			
			if(srcBitmapOut != null)
			{
				try
				{
					srcBitmapOut.close();
					
				} catch(IOException e)
				{
					e.printStackTrace();
				}			
			}
		}
	}
	
	/**
	 * Same copy loop as copyFile, but the source is an asset path opened through the AssetManager.
	 */
	public static void copyAssetFile(Resources res, String src, String dst)
	{
		if(src == null) return;
		if(dst == null) return;
		InputStream in = null;
		FileOutputStream out = null;
		
		try
		{
			in = res.getAssets().open(src);
			out = new FileOutputStream(dst);
			
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			
			
			while((len=in.read(buf)) != -1){
				out.write(buf, 0, len);
				
			}
			
			out.close();
			in.close();
			
		} catch(IOException ex)	{
			Log.e("FileUtil", "failed to generate relative resources");
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
					
				} catch(IOException e)
				{
					e.printStackTrace();
				}			
			}
			
			if(out != null)
			{
				try
				{
					out.close();
					
				} catch(IOException e)
				{
					e.printStackTrace();
				}			
			}
		}
	}
	/**
	 * Deletes only paths whose lowercase form contains "export": "/sdcard/Export/a.jpg" qualifies,
	 * while "/sdcard/a.jpg" returns false and is left untouched. For a directory the result is
	 * whether it is gone afterwards; for a file it is File.delete's result. A missing path returns
	 * false, and a null path throws.
	 */
	public static boolean removeFile(String file)
	{
		String exportKey = "export"; 
		if(file.toLowerCase(Locale.US).contains(exportKey)) 
		{
			File tempFile = new File(file);

			if (tempFile.exists())
			{
				if (tempFile.isDirectory())
				{
					// removeFolder deletes the contents and then the directory itself.
					removeFolder(file);
					return !tempFile.exists();
				}
				return tempFile.delete();
			}
		}
		
		return false;
	}

	/**
	 * Depth-first: children are removed before their directory, since File.delete fails on a
	 * non-empty directory. Individual deletion failures are ignored.
	 */
	public static void removeFolder(String path)
	{
		File file = new File(path);

		if (file.isDirectory())
		{
			String[] children = file.list();
	        if (children != null)
	        {
	        	for(String s: children)
		        {
		        	File f = new File(path, s);
					removeFolder(f.getAbsolutePath());
		        }	
	        }
			file.delete();
		}
		else
		{
			file.delete();
		}
	}
	
	/**
	 * Encodes with the platform default charset and overwrites any existing file at dst.
	 */
	public static void writeFile(String content, String dst)
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(dst);
			
			out.write(content.getBytes());
			
			out.close();
			
		} catch(IOException ex)	{
			Log.e("FileUtil", "failed to generate relative resources");
		}
		finally
		{
			if(out != null)
			{
				try
				{
					out.close();
					
				} catch(IOException e)
				{
					e.printStackTrace();
				}			
			}
		}
	}
		
	/**
	 * Returns "" for a null src. On a read error it returns whatever bytes were read before the
	 * error, decoded with the default charset.
	 */
	public static String readAssetFile(Resources res, String src)
	{
		if(src == null) return "";
		InputStream in = null;
		StringBuilder strBuf = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		
		try
		{
			in = res.getAssets().open(src);

			byte[] buf = new byte[1024];
			int len;
			
			
			while((len=in.read(buf)) != -1){
				
				bytes.write(buf, 0, len);
			}
			
			in.close();
			
		} catch(IOException ex)	{
			Log.e("FileUtil", "failed to generate relative resources");
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
					
				} catch(IOException e)
				{
					e.printStackTrace();
				}			
			}
		}
		
		strBuf.append(new String(bytes.toByteArray()));
		return strBuf.toString();
		
	}
}
