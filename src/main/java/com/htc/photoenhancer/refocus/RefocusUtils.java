/*
 * Chooses an unused path for saving a refocused image by checking the file system and recursing on
 * numbered ".jpg" names until one does not exist; it only checks and never creates the file.
 */
package com.htc.photoenhancer.refocus;

import android.util.Log;

import java.io.File;

public final class RefocusUtils
{
    private static final String TAG = "RefocusUtils";

    /**
     * Returns a path that does not exist yet, by appending or incrementing a
     * numeric "_N" suffix on the file name (restarting at "_1" above 99).
     */
    public static synchronized String getRefocusSavePath(String s)
    {
        File file = new File(s);
        if (file.exists())
        {
            String name = file.getName();
            // The name must contain a dot: without one lastIndexOf gives -1 and substring throws.
            int dotIndex = name.lastIndexOf(".");
            String baseName = name.substring(0, dotIndex);
            String extension = name.substring(dotIndex, name.length());
            String parent = file.getParent();
            String[] parts = baseName.split("_");
            // Any other extension is replaced, e.g. an existing "a.png" leads to trying "a_1.jpg".
            if (!".jpg".equals(extension))
            {
                s = getRefocusSavePath(parent + "/" + baseName + "_1.jpg");
            } else
            {
                // The text after the last underscore is the counter: an existing "my_pic_3.jpg"
                // leads to "my_pic_4.jpg", while "pic.jpg" fails to parse and leads to
                // "pic_1.jpg".
                String indexString = parts[parts.length - 1];
                Log.d(TAG, "getGifSavePath: increindex = " + indexString);
                int index;
                try
                {
                    index = Integer.parseInt(indexString);
                }
                catch (NumberFormatException numberformatexception)
                {
                    Log.d(TAG, "NumberFormatException " + indexString);
                    s = getRefocusSavePath(parent + "/" + baseName + "_1.jpg");
                    return s;
                }
                int nextIndex = index + 1;
                // The restart keeps the whole base name, so an existing "pic_99.jpg" leads to
                // "pic_99_1.jpg".
                if (nextIndex > 99)
                {
                    Log.d(TAG, "index value is over ");
                    s = getRefocusSavePath(parent + "/" + baseName + "_1.jpg");
                } else
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < parts.length - 1; i++)
                    {
                        buffer.append(parts[i] + "_");
                    }
                    s = getRefocusSavePath(parent + "/" + buffer.append(nextIndex).toString() + ".jpg");
                }
            }
        }
        return s;
    }

}
