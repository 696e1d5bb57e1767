package ru.belbevio.homecounters.background.worker;

import android.content.Context;

import analytics.AnalyticsRepository;

import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.koin.core.Koin;
import org.koin.core.scope.Scope;

import ru.belbevio.homecounters.background.service.NetworkSendService;
import ru.belbevio.homecounters.base.background.BaseWorker;

/**
 * A WorkManager worker that records a send start and then queues NetworkSendService. If no network
 * is available it first blocks the worker thread for 90 seconds. It then enqueues whether or not
 * the network has returned. The result comes from BaseWorker.doWork, so each run reports success.
 */
public final class SendWorker extends BaseWorker {

    private final Lazy<AnalyticsRepository> analyticsRepository$delegate;
    private final NetworkSendService sendService;

    public SendWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        Koin koin = getKoin();
        Scope scope = koin.get_scopeRegistry().getRootScope();
        Lazy<AnalyticsRepository> analyticsLazy = LazyKt.lazy(new AnalyticsRepositoryProvider(scope, null, null));
        this.analyticsRepository$delegate = analyticsLazy;
        // A new instance on each worker run. It is used only to call enqueueIfNotSending, which
        // reads the static sending flag, so no per-instance state is relied on.
        this.sendService = new NetworkSendService();
    }

    // The analytics call's outcome is ignored.
    private static final void onSendStarted() {
    }

    private static final void onSendError(Throwable th) {
    }

    private final AnalyticsRepository getAnalyticsRepository() {
        return analyticsRepository$delegate.getValue();
    }

    @Override
    public NetworkSendService getJobService() {
        return sendService;
    }

    @Override
    public Result doWork() {

        // The subscription is not stored, so this call cannot be cancelled from here.
        getAnalyticsRepository()
                .startSend()
                .subscribe(
                        () -> onSendStarted(),
                        th -> onSendError(th) );
        // The network is not checked again after the wait. Example: with no network, the run takes
        // at least 90 seconds and then enqueues anyway.
        if (!isNetworkAvailable()) {
            try {
                TimeUnit.SECONDS.sleep(90);
            } catch (InterruptedException e) {
                // doWork() cannot declare checked exceptions, so the interruption is passed on unchecked.
                throw new RuntimeException(e);
            }
        }
        // Runs after the optional wait. If a send is already in progress, enqueueIfNotSending does
        // nothing.
        startJobService();
        return super.doWork();
    }

}
