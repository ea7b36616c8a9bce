package com.htc.sunny2;

import com.htc.album.Sunny;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A texture of the renderer, known to it by its handler; release frees what was uploaded into it.
 */
public class Texture {
    private static final AtomicLong sNextHandler = new AtomicLong(1);
    private final long mHandler = sNextHandler.getAndIncrement();

    public static Texture createTexture() {
        return new Texture();
    }

    public long getHandler() {
        return mHandler;
    }

    public void release() {
        Sunny.Texture_Release(mHandler);
    }
}
