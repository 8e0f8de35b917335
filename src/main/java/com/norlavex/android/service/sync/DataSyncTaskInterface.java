/*
 * Callbacks that sync tasks and the manager use to report progress, completion and failure.
 */
package com.norlavex.android.service.sync;

public interface DataSyncTaskInterface {
    
    void onDataSyncProgress(int progress);
    
    void onDataSyncCompleted();
    
    void onDataSyncFailed();

}
