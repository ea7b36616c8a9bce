/*
 * An empty activity that takes all its theme, status bar and action bar behaviour from
 * ActivityConfigurationBase.
 */
package com.htc.album.AlbumIntro;

import com.htc.album.AlbumMain.ActivityConfigurationBase;

public class ActivityNonHtcAbout extends ActivityConfigurationBase
{  
}
