package com.htc.album.TabPluginDevice;

/**
 * A device-tab fragment of the second tier (the items of one collection), started from a
 * tier-one scene of the main screen.
 */
public abstract class FragmentMainLocalBaseTierTwo extends FragmentMainLocalBase {
}
