package com.htc.sunny2.widget2d.interfaces;

/**
 * Hears a background task of a scene: before it runs, its result (on the UI thread) and its
 * cancelling.
 */
public interface IAsyncTaskCallBack<T> {
    void onPreExecute();

    void onPostExecute(T result);

    void onCancelled();
}
