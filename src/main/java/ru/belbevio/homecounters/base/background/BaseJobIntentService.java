/*
 * Base for the app's job intent services. It supplies a lazily resolved SendStateTracker from the
 * Koin root scope and a shared CompositeDisposable that subclasses add their subscriptions to.
 * stopIfIdle disposes all of those subscriptions and stops the service. enqueueIfNotSending queues
 * the concrete subclass under its own job id only while that subclass reports it is not sending.
 */
package ru.belbevio.homecounters.base.background;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import io.reactivex.disposables.CompositeDisposable;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.koin.core.Koin;
import org.koin.core.KoinComponent;
import org.koin.core.scope.Scope;

import state.SendStateTracker;

public abstract class BaseJobIntentService extends JobIntentService implements KoinComponent {

    private final Lazy<SendStateTracker> sendStateTracker$delegate;
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    public BaseJobIntentService() {
        Koin koin = getKoin();
        Scope scope = koin.get_scopeRegistry().getRootScope();
        // The lookup is deferred until getSendState is first called.
        Lazy<SendStateTracker> stateLazy = LazyKt.lazy(new SendStateTrackerProvider(scope, null, null));
        this.sendStateTracker$delegate = stateLazy;
    }

    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    public abstract boolean isSending();

    public abstract int getJobId();

    protected final SendStateTracker getSendState() {
        return sendStateTracker$delegate.getValue();
    }


    protected final CompositeDisposable getSubscriptions() {
        return subscriptions;
    }

    /**
     * Under RxJava rules, disposing the container cancels every subscription added so far, and any
     * disposable added to it later is disposed at once.
     */
    public void stopIfIdle() {
        subscriptions.dispose();
        stopSelf();
    }

    public final void enqueueIfNotSending(Context context, Intent intent) {
        if (!isSending()) {
            // getClass() targets the concrete subclass, and getJobId supplies that subclass's id.
            JobIntentService.enqueueWork(context, getClass(), getJobId(), intent);
        }
    }

}
