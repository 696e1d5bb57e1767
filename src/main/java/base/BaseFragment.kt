package base

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import insets.InsetsObserver
import io.reactivex.disposables.Disposable

/**
 * Calls initViews() once the view exists and applyInsets() with the system bar insets while it
 * exists.
 */
abstract class BaseFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    private var insets: Disposable? = null

    abstract fun initViews()

    abstract fun applyInsets(marginTop: Int, marginBottom: Int)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        // Subscribed after initViews(), because the latest insets replay at once and applyInsets
        // needs the views.
        insets = InsetsObserver.subscribe { top, bottom -> applyInsets(top, bottom) }
    }

    override fun onDestroyView() {
        // Disposed with the view, since applyInsets touches it.
        insets?.dispose()
        super.onDestroyView()
    }
}
