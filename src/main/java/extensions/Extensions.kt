/*
 * Helpers that tie views and Rx streams to layout passes and lifecycles, holding no state beyond
 * what each call captures.
 */
package extensions

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Keeps [container] as tall as the page of [holder] on each layout; does nothing without a holder.
 */
fun createLayoutListener(container: View, holder: RecyclerView.ViewHolder?) =
    ViewTreeObserver.OnGlobalLayoutListener {
        val height = holder?.itemView?.height ?: return@OnGlobalLayoutListener
        // A height of 0 before the first measure is skipped, and requestLayout is called only on a
        // real change, since the listener runs on every layout pass.
        if (height > 0 && container.layoutParams.height != height) {
            container.layoutParams.height = height
            container.requestLayout()
        }
    }

/**
 * Delivers on the main thread until [owner] is destroyed.
 */
fun <T> subscribeWithLifecycle(
    observable: Observable<T>,
    owner: LifecycleOwner,
    onNext: (T) -> Unit,
    onError: (Throwable) -> Unit
) {
    val disposable = observable.observeOn(AndroidSchedulers.mainThread()).subscribe(onNext, onError)
    // The stream is disposed only at ON_DESTROY; an error goes to onError and ends it sooner.
    owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) disposable.dispose()
    })
}

fun View.updateMargins(top: Int, bottom: Int) {
    // The cast throws ClassCastException if the parent's layout params do not carry margins.
    val params = layoutParams as ViewGroup.MarginLayoutParams
    params.topMargin = top
    params.bottomMargin = bottom
    // Assigning layoutParams again requests a layout, so the new margins take effect.
    layoutParams = params
}
