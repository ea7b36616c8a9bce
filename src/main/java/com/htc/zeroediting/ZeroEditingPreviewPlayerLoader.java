/*
 * Lazily builds one process-wide preview player. On the first getInstance call it checks the
 * player package, opens a code-including context for that package, instantiates the factory
 * fragment by class name through that context, and asks it for a player. Later calls return that
 * same player. The method is synchronized, so concurrent first calls cannot build two players.
 */
package com.htc.zeroediting;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZeroEditingPreviewPlayerLoader {

    protected final static Logger LOG = Logger.getLogger(ZeroEditingPreviewPlayerLoader.class.getName());

    /**
     * Set once by getInstance and never cleared here, so the first player built lasts for the life
     * of the process.
     */
    private static ZeroEditingPreviewPlayerInterfaceV2 mInstance = null;

    public static synchronized ZeroEditingPreviewPlayerInterfaceV2 getInstance(Context context) {

        if (mInstance == null) {

            try {
                // Uses ZeroEditingPreviewPlayer's Java package name as the Android package name.
                // CONTEXT_INCLUDE_CODE lets classes load from that package. A missing package is
                // rethrown unchecked.
                // Only a system package, or one signed with this app's certificate, is loaded.
                PackageManager pm = context.getPackageManager();
                String playerPackage = ZeroEditingPreviewPlayer.class.getPackage().getName();
                ApplicationInfo playerInfo = pm.getApplicationInfo(playerPackage, 0);
                if ((playerInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        && pm.checkSignatures(context.getPackageName(), playerPackage) != PackageManager.SIGNATURE_MATCH) {
                    // SecurityException is unchecked and is not caught below, so it reaches the
                    // caller and mInstance stays null, letting a later call try again.
                    throw new SecurityException("Untrusted player package: " + playerPackage);
                }
                Context contextPlayer = context.createPackageContext(ZeroEditingPreviewPlayer.class.getPackage().getName(), Context.CONTEXT_INCLUDE_CODE |
                        Context.CONTEXT_IGNORE_SECURITY);

                // The class is resolved through contextPlayer, so it comes from the player
                // package's code rather than this app's.
                Fragment factoryBase = Fragment.instantiate(contextPlayer, "com.htc.zeroediting.ZeroEditingPreviewPlayerFactoryImpl");

                ZeroEditingPreviewPlayerFactory factory = (ZeroEditingPreviewPlayerFactory)factoryBase;

                LOG.log(Level.INFO, "Load " + factoryBase.getClass().getName() + " from " + ZeroEditingPreviewPlayer.class.getPackage().getName());

                // Throws ClassCastException if the player does not implement the V2 interface. The
                // caller's context, not contextPlayer, is what the factory receives.
                mInstance = (ZeroEditingPreviewPlayerInterfaceV2)factory.getPreviewPlayer(context);
            }
            catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        else {
            LOG.log(Level.INFO, "The instance of ZeroEditingPreviewPlayerInterfaceV2 was created: " + mInstance);
        }

        return mInstance;
    }
}
