/*
 * Hands out one MultiProcessLock per Token, built on first request from that token's ReentrantLock
 * and a lock file named after the token, then cached in a static map. getInstance and releaseAll
 * are synchronized on the class, so creating and releasing locks never interleave; after
 * releaseAll empties the map, the next request builds a new lock.
 */
package com.htc.zeroediting.service;

import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.util.MultiProcessLock;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class MultiProcessLockManager {

    public enum Token {
        EXTRACT_OBB, SAVE_VIDEO_EDITOR, SAVE_VIDEO_PROJECT, DOWNLOAD_OBB;

        /**
         * Lives as long as the enum constant, so locks rebuilt after releaseAll reuse the same
         * thread lock.
         */
        private final ReentrantLock threadLock = new ReentrantLock();

        private String getLockFilePath() throws FileNotFoundException {
            return FileUtils.getFileLockRootDir().getAbsolutePath() + File.separator + this.toString();
        }

        private ReentrantLock getThreadLock() {
            return threadLock;
        }
    }

    private static Map<Token, MultiProcessLock> lockMap = Collections.synchronizedMap(new HashMap<MultiProcessLockManager.Token, MultiProcessLock>());

    public static synchronized MultiProcessLock getInstance(Token token) throws FileNotFoundException {
        MultiProcessLock lock;
        if (lockMap.containsKey(token)) {
            lock = lockMap.get(token);
        } else {
            lock = new MultiProcessLock(token.getThreadLock(), token.getLockFilePath());
            lockMap.put(token, lock);
        }
        return lock;
    }

    public static synchronized void releaseAll() {

        for (Token token : lockMap.keySet()) {
            MultiProcessLock lock = lockMap.get(token);
            lock.release();
        }

        lockMap.clear();

    }
}
