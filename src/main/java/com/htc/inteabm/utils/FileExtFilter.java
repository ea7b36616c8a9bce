/*
 * Accepts files whose lowercased name ends with any of the given suffixes, for use wherever a
 * FileFilter is taken.
 */
package com.htc.inteabm.utils;

import java.io.File;
import java.io.FileFilter;

public class FileExtFilter implements FileFilter
{
    private String[] okFileExtensions =  null;
 
    /**
     * Copies the suffixes into the filter's own array.
     */
    public FileExtFilter(String... fileExtensions)
    {
    	okFileExtensions = new String[fileExtensions.length];
    	for(int i = 0; i< fileExtensions.length;i++)
    	{
    		okFileExtensions[i] = fileExtensions[i];
    	}
    }
 
    /**
     * Only the file name is lowercased, so suffixes must be given in lowercase: "jpg" matches
     * PHOTO.JPG but "JPG" does not.
     */
    public boolean accept(File file)
    {
    	boolean bResult = false;
        for (String extension : okFileExtensions)
        {
            if (file.getName().toLowerCase().endsWith(extension))
            {
            	bResult = true;
                break;
            }
        }
        return bResult;
        
    }
}
