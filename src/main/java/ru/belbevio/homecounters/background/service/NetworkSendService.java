/*
 * Sends stored meter readings in the background and keeps the app's send state up to date.
 * onHandleWork marks the process as sending, stamps a start time and subscribes to sendMeters. On
 * success, readings up to that time are marked sent, storage is cleared and the failure counter is
 * reset. On failure the counter grows, and past four failures a reserve send is tried. Every path
 * ends in stopSend, which records the stop, clears the static sending flag and stops the service.
 */
package ru.belbevio.homecounters.background.service;

import android.content.Intent;

import analytics.AnalyticsRepository;

import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.DisposableKt;
import io.reactivex.schedulers.Schedulers;

import kotlin.Lazy;
import kotlin.LazyKt;

import meters.MeterRepository;

import org.koin.core.Koin;
import org.koin.core.scope.Scope;

import ru.belbevio.homecounters.base.background.BaseJobIntentService;

import sending.SendRepository;

import storage.StorageRepository;

public final class NetworkSendService extends BaseJobIntentService {

    /**
     * Returned by getJobId and passed to enqueueWork, so every enqueue of this class uses the same
     * job id.
     */
    private static final int JOB_ID = 1002;

    /**
     * Static, so every instance in the process shares it. SendWorker creates a new instance on
     * each run and reaches this flag through isSending, so a per-instance flag would always read
     * false there.
     */
    private static boolean sending = false;

    public static final Companion Companion = new Companion();

    private final Lazy<SendRepository> sendRepository$delegate;
    private final Lazy<StorageRepository> storageRepository$delegate;
    private final Lazy<AnalyticsRepository> analyticsRepository$delegate;

    /**
     * Only builds lazies here, with a null qualifier and null parameters. No repository is
     * resolved until its getter is first called.
     */
    public NetworkSendService() {
        Koin koin = getKoin();
        Scope scope = koin.get_scopeRegistry().getRootScope();
        Lazy<SendRepository> sendLazy = LazyKt.lazy(new SendRepositoryProvider(scope, null, null));
        this.sendRepository$delegate = sendLazy;
        Lazy<StorageRepository> storageLazy = LazyKt.lazy(new StorageRepositoryProvider(scope, null, null));
        this.storageRepository$delegate = storageLazy;
        Lazy<AnalyticsRepository> analyticsLazy = LazyKt.lazy(new AnalyticsRepositoryProvider(scope, null, null));
        this.analyticsRepository$delegate = analyticsLazy;
    }

    private final SendRepository getSendRepository() {
        return sendRepository$delegate.getValue();
    }

    private final StorageRepository getStorageRepository() {
        return storageRepository$delegate.getValue();
    }

    /**
     * jobStartTime is the time taken in onHandleWork just before the send began.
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
     * Marks readings as sent up to jobStartTime, then clears storage on the io scheduler. A
     * successful clear and a failed clear both end in stopSend.
     */
    private final void clearSentMeters(long jobStartTime) {
        Scope scope = getKoin().get_scopeRegistry().getRootScope();
        // A new lazy is created and read at once, so the MeterRepository is looked up on each call
        // rather than cached like the other repositories.
        getMeterRepository(LazyKt.lazy(new MeterRepositoryProvider(scope, null, null))).markSent(jobStartTime);
        Disposable subscribe = getStorageRepository()
                .clearMeters()
                .subscribeOn(Schedulers.io())
                .subscribe(() -> onMetersCleared(this),
                        th -> onClearError(this, th));
        DisposableKt.addTo(subscribe, getSubscriptions());
    }

    private static final MeterRepository getMeterRepository(Lazy<MeterRepository> lazy) {
        return lazy.getValue();
    }

    private static final void onMetersCleared(NetworkSendService networkSendService) {
        networkSendService.stopSend();
    }

    private static final void onClearError(NetworkSendService networkSendService, Throwable th) {
        networkSendService.stopSend();
    }

    /**
     * Example: a count of 4 becomes 5 here, and 5 > 4 takes the reserve path. Counts 1 to 4 go
     * straight to stopSend. Only a successful send or a successful reserve send resets the count.
     */
    private final void onSendFailed(Throwable th) {
        getSendState().incrementFailureCount();
        if (getSendState().getFailureCount() > 4) {
            Disposable subscribe = getSendRepository()
                    .sendReserve(th)
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> onReserveSent(this),
                            error -> onReserveSendError(this, error));
            DisposableKt.addTo(subscribe, getSubscriptions());
            return;
        }
        stopSend();
    }

    private static final void onReserveSent(NetworkSendService networkSendService) {
        networkSendService.finishSending();
    }

    private static final void onReserveSendError(NetworkSendService networkSendService, Throwable th) {
        networkSendService.stopSend();
    }

    /**
     * The common exit for every outcome. The analytics result is subscribed to but not waited for
     * before the flag is cleared and the service stops.
     */
    private final void stopSend() {
        Disposable subscribe = getAnalyticsRepository()
                .stopSend()
                .subscribe(() -> onStopSendRecorded(),
                        th -> onStopSendError(th));
        DisposableKt.addTo(subscribe, getSubscriptions());
        // Cleared before stopIfIdle so that a later enqueueIfNotSending can queue this service
        // again.
        sending = false;
        stopIfIdle();
    }

    // The analytics call's outcome is ignored.
    private static final void onStopSendRecorded() {
    }

    private static final void onStopSendError(Throwable it) {
    }

    /**
     * The reset runs as soon as the asynchronous clear has been started, not after it finishes.
     */
    private final void clearAndFinish(long jobStartTime) {
        clearSentMeters(jobStartTime);
        getSendState().resetFailureCount();
    }

    private final AnalyticsRepository getAnalyticsRepository() {
        return analyticsRepository$delegate.getValue();
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // Set before subscribing so that enqueueIfNotSending calls made while the send is running
        // skip enqueueing.
        sending = true;
        // Taken before the send starts, so markSent covers exactly the readings that existed when
        // this run began.
        long currentTimeMillis = System.currentTimeMillis();
        // Unlike the clear and reserve calls, this subscription has no subscribeOn, so it is
        // subscribed on the thread that calls onHandleWork.
        Disposable subscribe = getSendRepository()
                .sendMeters()
                .subscribe(() -> onMeterSent(this, currentTimeMillis),
                        th -> onMeterSendError(this, th));
        DisposableKt.addTo(subscribe, getSubscriptions());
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
