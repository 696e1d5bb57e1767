package ru.belbevio.homecounters.util.kitkat

import android.content.Context
import android.util.AttributeSet
import android.view.WindowInsets
import android.widget.FrameLayout

/**
 * A FrameLayout that reports the system bar insets (top, bottom) it is given. When a parent that
 * fits the system windows has taken them all, none reach it, and its first layout reports (0, 0).
 */
class KitkatTransparentSystemBarsFrame(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var listener: ((Int, Int) -> Unit)? = null
    private var reported = false

    fun setInsetsListener(listener: (top: Int, bottom: Int) -> Unit) {
        this.listener = listener
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        report(insets.systemWindowInsetTop, insets.systemWindowInsetBottom)
        return super.onApplyWindowInsets(insets)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!reported) report(0, 0)
    }

    private fun report(top: Int, bottom: Int) {
        reported = true
        listener?.invoke(top, bottom)
    }
}
