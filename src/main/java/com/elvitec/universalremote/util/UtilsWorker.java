/*
 * Starts, cancels and checks background WorkManager jobs that run WorkerUniversalTV, grouping them
 * by a tag string. runWorker enqueues one expedited one-time request tagged TAG_WORKER_TV, and
 * cancelWorkers cancels every job carrying that tag. isWorkScheduled asks WorkManager for all jobs
 * with a given tag, counts those in RUNNING state, and cancels the surplus so that at most one is
 * meant to keep running.
 */
package com.elvitec.universalremote.util;

import android.content.Context;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.elvitec.universalremote.worker.WorkerUniversalTV;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class UtilsWorker {

    public static final String TAG = "UtilsWorker";

    public static final String TAG_WORKER_TV = "WorkerUniversalTV";
    private static final String TAG_WORKER_TIMER = "WorkerUniversalTimer";


    public static void runWorker(Context context){

        // DROP_WORK_REQUEST means that when the app has no expedited quota left, WorkManager drops
        // this request instead of running it as ordinary work.
        final OneTimeWorkRequest updateTvRequest = new OneTimeWorkRequest.Builder(WorkerUniversalTV.class)
                .setExpedited(OutOfQuotaPolicy.DROP_WORK_REQUEST)
                .addTag(TAG_WORKER_TV)
                .build();
        WorkManager.getInstance(context).enqueue(updateTvRequest);
    }

    public static void cancelWorkers(Context context){
        WorkManager.getInstance(context)
                .cancelAllWorkByTag(TAG_WORKER_TV);
    }

    public static void cancelWorker(Context context, UUID id){
        WorkManager.getInstance(context).cancelWorkById(id);
        Log.i(TAG, "cancelWorkById: " + id);
    }

    /**
     * Blocks the calling thread on the future's get() until WorkManager answers, and returns true
     * when at least one job with the tag is RUNNING. ENQUEUED or BLOCKED jobs do not count. For
     * example, with three running jobs the first two in list order are cancelled: i goes from 3 to
     * 2 to 1, the loop breaks, and the method returns true.
     */
    public static boolean isWorkScheduled(Context context, String tag) {
        Log.i(TAG, "isWorkScheduled");

        ListenableFuture<List<WorkInfo>> statuses;
        WorkManager instance = WorkManager.getInstance(context);
        statuses = instance.getWorkInfosByTag(tag);
        try {
            List<WorkInfo> workInfoList = statuses.get();
            Iterator<WorkInfo> it = workInfoList.iterator();
            int i = 0;
            while(it.hasNext()){
                if(it.next().getState() == WorkInfo.State.RUNNING) i++;
            }
            Log.i(TAG, "Running: " + i);

            // Keep only one running worker, cancel the extra ones
            if(i > 1){
                for (WorkInfo wi : workInfoList) {
                    if (wi.getState() == WorkInfo.State.RUNNING) {
                        Log.i(TAG, "try stop: " + wi.getId());

                        // The cancel call only issues the request, and i is decremented on that
                        // assumption rather than by querying the state again.
                        cancelWorker(context, wi.getId());

                        i--;

                        if(i == 1) break;
                    }
                }
            }

            return i > 0;

        } catch (ExecutionException e) {
            e.printStackTrace();
            // A failed or interrupted query is reported as "not scheduled".
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }
    
}
