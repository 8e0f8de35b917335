/*
 * Runs a full data sync by creating one DataSyncTask per sync mode (ten in all) and aggregating
 * their results. start launches every task's request. Each task reports back to this object, which
 * counts finished tasks (failed ones included) in a single shared counter. It forwards a
 * percentage to the caller's listener after each report, and a completion call after the last one.
 */
package com.norlavex.android.service.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DataSyncManager implements DataSyncTaskInterface{
    
    private static final String TAG = DataSyncManager.class.getSimpleName();
    
    private Context ct;
    private DataSyncTaskInterface itf;
    
    private List<DataSyncTask> tasks;
    /**
     * Number of tasks that have reported back so far; the run is over when it reaches
     * tasks.size().
     */
    private int completed = 0;
    
    /**
     * Each task gets this manager as its listener. Each task's constructor reads its saved cursor
     * from preferences or the database, so building the manager already touches storage.
     */
    public DataSyncManager(Context ct, DataSyncTaskInterface itf){
        this.ct = ct;
        this.itf = itf;
        tasks = new ArrayList<DataSyncTask>();
        tasks.add(new DataSyncTask(ct, this, DataSyncTask.MODE.DIVISION));
        tasks.add(new DataSyncTask(ct, this, DataSyncTask.MODE.SPOT));
        tasks.add(new DataSyncTask(ct, this, DataSyncTask.MODE.RATE));
        tasks.add(new DataSyncTask(ct, this, DataSyncTask.MODE.AGENT));
        tasks.add(new DataSyncTask(ct, this, DataSyncTask.MODE.AD));
        tasks.add(new DataSyncTask(ct, this, DataSyncTask.MODE.THEME));
        tasks.add(new DataSyncTask(ct, this, DataSyncTask.MODE.RECOMMEND));
        tasks.add(new DataSyncTask(ct, this, DataSyncTask.MODE.MONTH));
        tasks.add(new DataSyncTask(ct, this, DataSyncTask.MODE.STYLE));
        tasks.add(new DataSyncTask(ct, this, DataSyncTask.MODE.PRODUCT));
    }
    
    /**
     * Sends each task's request in list order; paged tasks report to this manager once, after
     * their last page.
     */
    public void start(){
        for(DataSyncTask task : tasks){
            task.execute();
        }
    }

    @Override
    public void onDataSyncProgress(int progress) {
        
    }

    @Override
    public void onDataSyncCompleted() {
        completed = completed + 1;
        // The last report triggers completion rather than a progress value of 100.
        if(completed == tasks.size()){
            itf.onDataSyncCompleted();
        } else {
            // Integer percentage, e.g. the 3rd of 10 reports gives 3 * 100 / 10 = 30, so with ten
            // tasks the values step by 10.
            itf.onDataSyncProgress(completed * 100 / tasks.size());
        }
    }

    @Override
    public void onDataSyncFailed() {
        // a failed task counts as finished, so the caller hears of the end of the sync once
        onDataSyncCompleted();
    }

}
