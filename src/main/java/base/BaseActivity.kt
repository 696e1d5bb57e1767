/*
 * initSystemBars runs after super.onCreate, when the layout given to the constructor is already
 * set, and before the inset listener is installed.
 */
package base

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import insets.InsetsObserver
import io.reactivex.disposables.CompositeDisposable
import ru.belbevio.homecounters.util.kitkat.KitkatTransparentSystemBarsFrame

/**
 * Takes the system bar insets from the kitkat frame and passes them to onInsetsChanged and to
 * InsetsObserver; disposes getDisposables() when destroyed.
 */
abstract class BaseActivity(@LayoutRes layoutId: Int) : AppCompatActivity(layoutId) {

    private val disposables = CompositeDisposable()

    fun getDisposables(): CompositeDisposable = disposables

    abstract fun getKitkatFrame(): KitkatTransparentSystemBarsFrame

    abstract fun initSystemBars()

    abstract fun onInsetsChanged(top: Int, bottom: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initSystemBars()
        // Each inset change reaches this activity's onInsetsChanged first, then InsetsObserver,
        // whose subscribers receive it next.
        getKitkatFrame().setInsetsListener { top, bottom ->
            onInsetsChanged(top, bottom)
            InsetsObserver.update(top, bottom)
        }
    }

    override fun onDestroy() {
        // A disposed CompositeDisposable also disposes anything added to it later, so work added
        // after this point is cancelled at once.
        disposables.dispose()
        super.onDestroy()
    }
}
