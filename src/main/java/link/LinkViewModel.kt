/*
 * Turns opened links and scanned QR texts into meters added through MeterRepository, and reports
 * the outcome as LiveData. Links come in through handleLink, and QR texts through the repository's
 * scanResults stream. Both pass the same validation and query parsing. Validation errors go into
 * the shared ErrorRelay, which this model also listens to, so they come back out of errors().
 * Failures of the repository calls become toasts carrying their message.
 */
package link

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import core.ErrorRelay
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import meters.MeterRepository
import parser.Validator
import ru.belbevio.homecounters.model.entity.UserMeterInfo

/**
 * Adds the meters of opened links and scanned QR codes. Navigation events: 1 the link has no
 * meter UId, 2 the meter is on the list already, 3 the meter was added.
 */
class LinkViewModel(
    private val meterRepository: MeterRepository,
    private val errorRelay: ErrorRelay
) : ViewModel() {

    private val dataLoaded = MutableLiveData<Boolean>()
    private val navigationEvents = MutableLiveData<Int>()
    private val errors = MutableLiveData<Throwable>()
    private val toasts = MutableLiveData<String>()
    private val disposables = CompositeDisposable()

    init {
        errorRelay.errors.observeOn(AndroidSchedulers.mainThread())
            .subscribe { errors.value = it }
            .addTo(disposables)
        // A QR text holds the link itself, so its query is taken by parsing the text as a URI.
        meterRepository.scanResults()
            .subscribe { handle(it, Uri.parse(it).encodedQuery, true) }
            .addTo(disposables)
    }

    fun dataLoaded(): LiveData<Boolean> = dataLoaded

    fun navigationEvents(): LiveData<Int> = navigationEvents

    fun errors(): LiveData<Throwable> = errors

    fun toasts(): LiveData<String> = toasts

    fun loadData() {
        // Only the first list is awaited; dataLoaded turns true once it arrives.
        meterRepository.userMeters().firstOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ dataLoaded.value = true }, { toasts.value = it.message })
            .addTo(disposables)
    }

    /**
     * [path] is the whole link, [query] its encoded query.
     */
    fun handleLink(path: String, query: String?) = handle(path, query, false)

    private fun handle(link: String, query: String?, isQr: Boolean) {
        try {
            if (isQr) Validator.checkQr(link) else Validator.checkLink(link)
        } catch (e: Exception) {
            errorRelay.errors.onNext(e)
            return
        }
        // Only values are decoded: "a=1&b&x=%20y" gives a→"1", b→"", x→" "; a null or empty query
        // gives one key "" with value "", and a repeated key keeps its last value.
        val params = query.orEmpty().split('&').associate { it.substringBefore('=') to Uri.decode(it.substringAfter('=', "")) }
        val uid = params[Validator.PARAM_UID]
        if (uid.isNullOrEmpty()) {
            navigationEvents.value = 1
            return
        }
        // A missing or non-numeric type becomes 0; a missing description stays null.
        val info = UserMeterInfo(uid, params[Validator.PARAM_TYPE]?.toIntOrNull() ?: 0, params[Validator.PARAM_DESCRIPTION])
        // addMeter runs on the io scheduler; true gives event 3 and false event 2 on the main
        // thread.
        Single.fromCallable { meterRepository.addMeter(info) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ navigationEvents.value = if (it) 3 else 2 }, { toasts.value = it.message })
            .addTo(disposables)
    }

    /**
     * Disposing ends the relay and scan subscriptions together with any pending add.
     */
    override fun onCleared() = disposables.dispose()
}
