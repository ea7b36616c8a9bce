package com.htc.sunny2.frameworks.base.interfaces;

/**
 * A host (activity) whose scenes follow a data source that may come and go (a storage): it can be
 * told to stop or resume following its updates.
 */
public interface IDataSourceSwitchHost {
    void enableDataSourceUpdating(boolean enable);
}
