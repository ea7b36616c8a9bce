/*
 * Defines the contract that drives one publishing run, together with the data passed to it. The
 * caller calls `preprocess` once with all items, calls `publish` once per item and ends with
 * `postprocess`, or with `stop` to abort. Results arrive through `OnProgressCallback`, and
 * permission checks report through `PermissionState`.
 */
package com.htc.duoexporter.publisher;

import java.util.List;

public interface IItemPublisher {
    enum Env {
        Production,
        Staging,
        Test,
        Development
    }

    class Context {
        public String title;
        public String accountName;
        public String rootId;
        public String targetPath;
        public String link;
        public String other;
    }

    class Item implements Comparable<Item> {
        public String _sourcePath, _title, _folderId, _mime;
        public int _priority = 0;
        public Object _bindObject = null;

        public Item(String sourcePath, String title, String mime, String folderId) {
            _sourcePath = sourcePath;
            _folderId = folderId;
            _title = title;
            _mime = mime;
        }

        /**
         * Orders by `_priority` alone, so in a priority queue an item with priority 2 comes out
         * before one with priority 5.
         */
        @Override
        public int compareTo(Item o) {
            return _priority - o._priority;
        }
    }

    /**
     * Has no source path; its `"application/folder"` mime is what `GDriveItemPublisher` checks to
     * create a folder instead of uploading a file.
     */
    class Folder extends Item {
        public Folder(String title, String folderId) {
            super(null, title, "application/folder", folderId);
        }
    }

    interface OnProgressCallback {
        void onStart(Item item);
        void onError(Item item, Exception e);
        void onFinish(Item item, String id, long uploadTime, long waitTime);
    }

    interface OnResignPermission {
        void onResignPermission(PermissionState state);
    }

    class PermissionState {
        public enum State {
            OK,
            NeedRequestPermission,
            Fail
        }

        public State mState = State.OK;
        public Exception mException = null;
        /**
         * Carries the result value, such as the folder id that `getOrCreateFolder` stores here.
         */
        public Object mOther = null;
    }

    class AbortException extends Exception {
    }
    class TokenExpireException extends Exception {
    }
    class QuotaExceededException extends Exception {
    }
    class InvalidException extends Exception {
    }

    void setEnvironment(Env env);

    boolean supportParallel();

    Context preprocess(Context context, List<Item> allItems) throws Exception;
    void publish(Item item, OnProgressCallback callback) throws Exception;

    void resignPermission(android.content.Context context, OnResignPermission callback);

    void postprocess(Context context) throws Exception;

    void stop() throws Exception;
}
