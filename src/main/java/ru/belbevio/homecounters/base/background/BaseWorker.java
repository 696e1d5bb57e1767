/*
 * Base for WorkManager workers that hand their work to a job intent service. doWork always returns
 * success. Subclasses call isNetworkAvailable to decide whether to queue work, and startJobService
 * to enqueue the service returned by getJobService with an empty Intent. Any Throwable from
 * enqueueing is recorded to Crashlytics instead of failing the worker.
 */
package ru.belbevio.homecounters.base.background;

import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import network.NetworkChecker;

import org.koin.core.Koin;
import org.koin.core.KoinComponent;

public abstract class BaseWorker extends Worker implements KoinComponent {

    public abstract BaseJobIntentService getJobService();

    public BaseWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    @Override
    public Result doWork() {
        Result result = Result.success();
        return result;
    }

    /**
     * A new NetworkChecker is built on each call and queried with the application context.
     */
    protected final boolean isNetworkAvailable() {
        NetworkChecker networkChecker = new NetworkChecker();
        Context context = getApplicationContext();
        return networkChecker.isAvailable(context);
    }

    /**
     * Errors are swallowed after being recorded, so doWork still reports success when enqueueing
     * fails.
     */
    protected final void startJobService() {
        try {
            BaseJobIntentService service = getJobService();
            Context context = getApplicationContext();
            service.enqueueIfNotSending(context, new Intent());
        } catch (Throwable th) {
            FirebaseCrashlytics.getInstance().recordException(th);
        }
    }

}
