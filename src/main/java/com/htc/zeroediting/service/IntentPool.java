package com.htc.zeroediting.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.zeroediting.resources.ZeroEditingPublicResource;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

class IntentPool {

    protected final static Logger LOG = Logger.getLogger(IntentPool.class.getName());
    /**
     * Capacity is fixed at 16 whatever size a constructor is given; intents beyond that are not
     * retained.
     */
    private final LinkedBlockingQueue<Intent> mIntentPool = new LinkedBlockingQueue<Intent>(16);

    /**
     * Constructs a pool to keep the {@link Intent}s.
     * 
     * @param poolSize Ignored; the pool always keeps at most <code>16</code> intents
     * 
     * @see #IntentPool()
     */
    @Deprecated
    public IntentPool(int poolSize) {
    }

    /**
     * Constructs a pool of {@link Intent}s with default limitation <code>16</code>.
     * 
     * @see #IntentPool(int)
     */
    public IntentPool() {
    }

    /**
     * @param context Application space
     * @param target Pending target
     * @return A preparation of {@link Intent} to use in {@link ApiService}, but don't forget to {@link Intent#putExtra(String, int) put extra}.
     */
    public Intent get(Context context, Class<?> target) {
        final Intent intent = this.get();
        // The component was cleared in get(), so it is set here by package and class name every
        // time.
        intent.setClassName(ZeroEditingPublicResource.PACKAGE_NAME, "com.htc.zeroediting.service.ApiService");
        return intent;
    }

    /**
     * @return An {@link Intent} for temporary using. It should be recycled immediately by {@link #put(Intent)}
     */
    public Intent get() {
        // poll() never blocks; an empty pool returns null and a fresh Intent is built instead.
        Intent result = mIntentPool.poll();
        if (result != null) {
            // clean up the intent
            final Bundle bundle = result.getExtras();
            if (bundle != null) {
                // Extras left by the previous user are removed so they do not carry into the next
                // request.
                for (String key : bundle.keySet()) {
                    result.removeExtra(key);
                }
            }
            result.setComponent(null);
        } else {
            LOG.log(Level.FINE, "Enlarge pool");
            result = new Intent();
        }
        return result;
    }

    /**
     * Recycle an {@link Intent} temporary for further reuse when continuously using.
     * 
     * @param intent An intent for recycling
     */
    public void put(Intent intent) {
        // offer() never blocks; when the pool is full the intent is simply not kept.
        if (!mIntentPool.offer(intent)) {
            LOG.log(Level.FINE,
                    "The intent pool was full: " + mIntentPool.size());
        }
    }

}
