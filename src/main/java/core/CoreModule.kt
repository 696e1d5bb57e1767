package core

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import org.koin.dsl.module

val coreModule = module {
    single { ErrorRelay() }
}

/**
 * The one error relay that screens share: the meters screen puts BLE scan errors here and the
 * link view model puts link and QR errors; MainActivity shows them through LinkViewModel.errors().
 */
class ErrorRelay {
    /**
     * Serialized, so onNext may come from any thread. An error sent while nothing is subscribed is
     * lost.
     */
    val errors: Subject<Throwable> = PublishSubject.create<Throwable>().toSerialized()
}
