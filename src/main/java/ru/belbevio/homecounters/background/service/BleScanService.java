package ru.belbevio.homecounters.background.service;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import meters.MeterRepository;

import org.koin.core.scope.Scope;

import ru.belbevio.homecounters.base.background.BaseJobIntentService;

/**
 * Background job that scans BLE for a bounded time and stores each advertisement as a packet
 * marked as received in the background.
 */
public final class BleScanService extends BaseJobIntentService {

    private static final int JOB_ID = 1003;

    private static final long SCAN_SECONDS = 10;

    /**
     * Static, so every instance sees one flag; it is set while a scan runs.
     */
    private static boolean sending = false;

    @Override
    protected void onHandleWork(Intent intent) {
        sending = true;
        Scope scope = getKoin().get_scopeRegistry().getRootScope();
        MeterRepository meterRepository = (MeterRepository) new MeterRepositoryProvider(scope, null, null).invoke();
        // Scan errors (Bluetooth off, no permission) end the scan like its time limit does.
        meterRepository.scan(true)
                .take(SCAN_SECONDS, TimeUnit.SECONDS)
                .ignoreElements()
                .onErrorComplete()
                .blockingAwait();
        sending = false;
        stopIfIdle();
    }

    @Override
    public int getJobId() {
        return JOB_ID;
    }

    @Override
    public boolean isSending() {
        return sending;
    }

}
