package insets

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

/**
 * The system bar insets (top, bottom) that the activity reports. A subscriber gets the latest at
 * once, then only changed ones.
 */
object InsetsObserver {

    /**
     * Holds nothing before the activity's first report, so a subscriber waits until then.
     */
    private val insets = BehaviorSubject.create<Pair<Int, Int>>()

    fun update(top: Int, bottom: Int) = insets.onNext(top to bottom)

    fun subscribe(listener: (Int, Int) -> Unit): Disposable =
        insets.distinctUntilChanged().subscribe { listener(it.first, it.second) }
}
