/*
 * Lazily makes one process-wide preview player and returns that same player on every later call.
 * getInstance first picks a Context to load code from: the player's package if its signature
 * matches the caller's, otherwise the caller's own context. It then instantiates the factory class
 * by name through Fragment.instantiate with that context and asks the factory for a player, cast
 * to the V2 interface. The method is synchronized, so concurrent first calls create only one
 * player.
 */
package com.htc.zeroediting;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * As ZeroEditingPreviewPlayerLoader, but when the player's package is not installed on its own
 * the player is loaded from the caller's package, which carries it.
 */
public class ZeroEditingPreviewPlayerLoaderV2 {

    protected final static Logger LOG = Logger.getLogger(ZeroEditingPreviewPlayerLoaderV2.class.getName());

    private static ZeroEditingPreviewPlayerInterfaceV2 mInstance = null;

    public static synchronized ZeroEditingPreviewPlayerInterfaceV2 getInstance(Context context) {
        if (mInstance == null) {
            String packageName = ZeroEditingPreviewPlayer.class.getPackage().getName();
            Context contextPlayer;
            try {
                // checkSignatures reports an unknown package as a non-match rather than throwing,
                // so an uninstalled player usually takes the else branch. CONTEXT_INCLUDE_CODE is
                // what lets the new context load the package's classes.
                if (context.getPackageManager().checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH) {
                    contextPlayer = context.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                } else {
                    LOG.log(Level.INFO, packageName + " is not installed or not signed as " + context.getPackageName() + ", load the player from " + context.getPackageName());
                    contextPlayer = context;
                }
            } catch (PackageManager.NameNotFoundException e) {
                LOG.log(Level.INFO, packageName + " is not installed, load the player from " + context.getPackageName());
                contextPlayer = context;
            }
            Fragment factoryBase = Fragment.instantiate(contextPlayer, "com.htc.zeroediting.ZeroEditingPreviewPlayerFactoryImpl");
            ZeroEditingPreviewPlayerFactory factory = (ZeroEditingPreviewPlayerFactory) factoryBase;
            mInstance = (ZeroEditingPreviewPlayerInterfaceV2) factory.getPreviewPlayer(context);
        }
        return mInstance;
    }
}
