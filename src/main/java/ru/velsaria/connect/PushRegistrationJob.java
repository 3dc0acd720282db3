/*
 * Retries push registration in the background. schedule enqueues persisted job 7101 that needs any
 * network and backs off exponentially from 30 s. onStartJob fetches the Firebase messaging token
 * on PushState.IO with a 15 s limit and passes it to PushState.register. It asks for a retry when
 * a session is stored and registration fails or throws.
 */
package ru.velsaria.connect;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

public class PushRegistrationJob extends JobService {
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Scheduling again with the same id replaces the pending job.
        scheduler.schedule(new JobInfo
                .Builder(7101, new ComponentName(context, PushRegistrationJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        PushState.IO.execute(() -> {
            boolean retry = true;
            try {
                // With no stored session there is nothing to register, so retry becomes false; an
                // exception leaves it true.
                retry = !PushState.prefs(this).getString("session", "").isEmpty() && !PushState.register(
                        this,
                        Tasks.await(FirebaseMessaging.getInstance().getToken(),
                                15, TimeUnit.SECONDS));
            } catch (Exception ignored) {
            }
            jobFinished(job, retry);
        });
        // True means the work continues after this method returns and ends with jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Asks the scheduler to run the job again if it is stopped early.
        return true;
    }
}
