/*
 * Activity that, on creation, only shows the mainview_extlistview_snalbums layout and has no other
 * behavior.
 */
package com.htc.album.osLVPluginFlickrAlbum;

import android.app.Activity;
import android.os.Bundle;

import com.htc.album.R;

public class ActivityMain extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainview_extlistview_snalbums);
    }
}
