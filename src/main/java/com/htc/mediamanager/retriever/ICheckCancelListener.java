package com.htc.mediamanager.retriever;

/** Asked between steps of a long load: true stops it. */
public interface ICheckCancelListener {
    boolean checkCancel();
}
