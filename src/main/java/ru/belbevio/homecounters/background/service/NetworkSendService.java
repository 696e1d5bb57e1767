package ru.belbevio.homecounters.background.service;

import android.content.Intent;

import analytics.AnalyticsRepository;

import kotlin.Lazy;
import kotlin.LazyKt;

import meters.MeterRepository;

import org.koin.core.Koin;
import org.koin.core.scope.Scope;

import ru.belbevio.homecounters.base.background.BaseJobIntentService;

import sending.SendRepository;

import storage.StorageRepository;

/**
 * Background job that sends meter data. Success clears stored meters and the failure count;
 * repeated failure falls back to a reserve send.
 */
public final class NetworkSendService extends BaseJobIntentService {

    private static final int JOB_ID = 1002;

    /**
     * Static, so every instance sees one flag; it is set when work starts and cleared in stopSend.
     */
    private static boolean sending = false;

    public static final Companion Companion = new Companion();

    private final Lazy<SendRepository> sendRepository$delegate;
    private final Lazy<StorageRepository> storageRepository$delegate;
    private final Lazy<AnalyticsRepository> analyticsRepository$delegate;

    /**
     * Each repository is resolved from the Koin root scope on first use, not at construction.
     */
    public NetworkSendService() {
        Koin koin = getKoin();
        Scope scope = koin.get_scopeRegistry().getRootScope();
        Lazy<SendRepository> sendLazy = LazyKt.lazy(new SendRepositoryProvider(scope, null, null));
        this.sendRepository$delegate = sendLazy;
        Koin koin2 = getKoin();
        Scope scope2 = koin2.get_scopeRegistry().getRootScope();
        Lazy<StorageRepository> storageLazy = LazyKt.lazy(new StorageRepositoryProvider(scope2, null, null));
        this.storageRepository$delegate = storageLazy;
        Koin koin3 = getKoin();
        Scope scope3 = koin3.get_scopeRegistry().getRootScope();
        Lazy<AnalyticsRepository> analyticsLazy = LazyKt.lazy(new AnalyticsRepositoryProvider(scope3, null, null));
        this.analyticsRepository$delegate = analyticsLazy;
    }

    private final SendRepository getSendRepository() {
        return (SendRepository)sendRepository$delegate.getValue();
    }

    private final StorageRepository getStorageRepository() {
        return (StorageRepository)storageRepository$delegate.getValue();
    }

    /**
     * Called when sendMeters completes; the start time is passed on to clearSentMeters.
     */
    private static final void onMeterSent(NetworkSendService networkSendService, long jobStartTime) {
        networkSendService.clearAndFinish(jobStartTime);
    }

    private static final void onMeterSendError(NetworkSendService networkSendService, Throwable th) {
        networkSendService.onSendFailed(th);
    }

    private final void finishSending() {
        getSendState().resetFailureCount();
        stopSend();
    }

    /**
     * Meters are cleared up to the job's start time, so readings stored after the send began are
     * left alone.
     */
    private final void clearSentMeters(long jobStartTime) {
        Scope scope = getKoin().get_scopeRegistry().getRootScope();
        getMeterRepository(LazyKt.lazy(new MeterRepositoryProvider(scope, null, null))).markSent(jobStartTime);
        io.reactivex.disposables.Disposable subscribe = getStorageRepository()
                .clearMeters()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(() -> clearSentMeters$lambda$1(this),
                        th -> clearSentMeters$lambda$2(this, th));
        // Added to the shared subscriptions, which stopIfIdle disposes.
        io.reactivex.rxkotlin.DisposableKt.addTo(subscribe, getSubscriptions());
    }

    private static final MeterRepository getMeterRepository(Lazy<MeterRepository> lazy) {
        return lazy.getValue();
    }

    private static final void clearSentMeters$lambda$1(NetworkSendService this$0) {
        this$0.stopSend();
    }

    /**
     * A failed clear still ends the send, so the sending flag is never left set.
     */
    private static final void clearSentMeters$lambda$2(NetworkSendService this$0, Throwable th) {
        this$0.stopSend();
    }

    /**
     * The count goes up before it is checked: with a limit of 4, the fifth straight failure is the
     * first to use sendReserve.
     */
    private final void onSendFailed(Throwable th) {
        getSendState().incrementFailureCount();
        if (getSendState().getFailureCount() > 4) {
            io.reactivex.disposables.Disposable subscribe = getSendRepository()
                    .sendReserve(th)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(() -> onSendFailed$lambda$4(this),
                            error -> onSendFailed$lambda$5(this, error));
            io.reactivex.rxkotlin.DisposableKt.addTo(subscribe, getSubscriptions());
            return;
        }
        // Below the limit the count is kept, so the next run starts from it.
        stopSend();
    }

    /**
     * A successful reserve send resets the count, so the next failure starts again from 1.
     */
    private static final void onSendFailed$lambda$4(NetworkSendService this$0) {
        this$0.finishSending();
    }

    private static final void onSendFailed$lambda$5(NetworkSendService this$0, Throwable th) {
        this$0.stopSend();
    }

    /**
     * The flag is cleared before stopIfIdle, so a new enqueue is accepted once this job stops.
     */
    private final void stopSend() {
        io.reactivex.disposables.Disposable subscribe = getAnalyticsRepository()
                .stopSend()
                .subscribe(() -> stopSend$lambda$6(),
                        th -> stopSend$lambda$7(th));
        io.reactivex.rxkotlin.DisposableKt.addTo(subscribe, getSubscriptions());
        // Cleared without waiting for the analytics call, whose subscription stopIfIdle disposes
        // at once.
        sending = false;
        stopIfIdle();
    }

    // The analytics call's outcome is ignored.
    private static final void stopSend$lambda$6() {
    }

    private static final void stopSend$lambda$7(Throwable it) {
    }

    /**
     * The count is reset as soon as the clear starts, not when it completes.
     */
    private final void clearAndFinish(long jobStartTime) {
        clearSentMeters(jobStartTime);
        getSendState().resetFailureCount();
    }

    private final AnalyticsRepository getAnalyticsRepository() {
        return (AnalyticsRepository)analyticsRepository$delegate.getValue();
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // Set before the send starts, so enqueueIfNotSending skips jobs while this one runs.
        sending = true;
        // Taken before the send, so only meters stored before this moment are cleared.
        long currentTimeMillis = System.currentTimeMillis();
        io.reactivex.disposables.Disposable subscribe = getSendRepository()
                .sendMeters()
                .subscribe(() -> onMeterSent(this, currentTimeMillis),
                        th -> onMeterSendError(this, th));
        io.reactivex.rxkotlin.DisposableKt.addTo(subscribe, getSubscriptions());
    }

    @Override
    public int getJobId() {
        return JOB_ID;
    }

    @Override
    public boolean isSending() {
        return sending;
    }

    public static final class Companion {

        private Companion() {
        }

    }

}
