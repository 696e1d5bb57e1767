/*
 * A WorkManager worker that starts a scan on each run and, when no network is available, queues
 * the BLE scan job service. The scan call is fire-and-forget: its outcome is ignored and its
 * subscription is not kept. The result comes from BaseWorker.doWork, so every run reports success
 * whatever the scan or enqueue did.
 */
package ru.belbevio.homecounters.background.worker;

import android.content.Context;

import analytics.ScanRepository;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.koin.core.Koin;
import org.koin.core.scope.Scope;

import ru.belbevio.homecounters.background.service.BleScanService;
import ru.belbevio.homecounters.base.background.BaseWorker;

public final class ScanWorker extends BaseWorker {

    private final Lazy<ScanRepository> scanRepository$delegate;

    /**
     * Held only so that startJobService can call enqueueIfNotSending on it.
     */
    private final BleScanService bleScanService = new BleScanService();

    public ScanWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        Koin koin = getKoin();
        Scope scope = koin.get_scopeRegistry().getRootScope();
        Lazy<ScanRepository> scanLazy = LazyKt.lazy(new ScanRepositoryProvider(scope, null, null));
        this.scanRepository$delegate = scanLazy;
    }

    // The scan call's outcome is ignored.
    private static final void onScanStarted() {
    }

    private static final void onScanError(Throwable th) {
    }

    private final ScanRepository getScanRepository() {
        return scanRepository$delegate.getValue();
    }

    @Override
    public BleScanService getJobService() {
        return bleScanService;
    }

    @Override
    public ListenableWorker.Result doWork() {
        getScanRepository()
                .startScan()
                .subscribe(() -> onScanStarted(),
                        th -> onScanError(th));
        // The job service is queued only while there is no network. With a network, this run only
        // starts the scan.
        if (!isNetworkAvailable()) {
            startJobService();
        }

        return super.doWork();
    }

}
