/*
 * Joins the stored user meters from MeterRepository with live BLE packets, and exposes the result
 * to the meters screen as streams and LiveData. The user stream is shared and replayed. The found
 * stream leaves out meters that are on the user's list. Their latest lists are copied into
 * userList and foundList, so adapter positions map to meters, but only while user and found are
 * subscribed. Scan packets update seen times, new-value markers and the page to show. Sync, edit
 * and delete calls go to the repositories on the io scheduler.
 */
package meters

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import core.ErrorRelay
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import model.DisplayUserMeter
import parser.Validator
import ru.belbevio.homecounters.R
import ru.belbevio.homecounters.model.entity.Meter
import sending.SendRepository
import storage.StorageRepository

/**
 * The meters screen: pages of the user's meters, then the meters the BLE scan found that are not
 * the user's. Positions count over both.
 */
class MetersViewModel(
    private val context: Context,
    private val meterRepository: MeterRepository,
    private val sendRepository: SendRepository,
    private val storageRepository: StorageRepository,
    private val errorRelay: ErrorRelay
) : ViewModel() {

    private var userList = emptyList<DisplayUserMeter>()
    private var foundList = emptyList<DisplayUserMeter>()
    /**
     * Insertion order keeps found pages in the order first seen; each UId enters once.
     */
    private val foundMeters = LinkedHashMap<String, DisplayUserMeter>()
    private val foundSubject = BehaviorSubject.createDefault(emptyList<DisplayUserMeter>())
    /**
     * The last packageData per UId, used to tell a changed value from a repeated one.
     */
    private val lastPackets = HashMap<String, String>()
    /**
     * UIds with a value not yet shown; markValueShown removes them.
     */
    private val newValues = HashSet<String>()
    private var scanDisposable: Disposable? = null
    private val disposables = CompositeDisposable()

    /**
     * replay(1).refCount() shares one database subscription among the screen and startScan's
     * take(1). It replays the last list to late subscribers, runs onUserMeters once per list, and
     * drops the upstream when the last subscriber leaves.
     */
    val user: Observable<List<DisplayUserMeter>> = meterRepository.userMeters()
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext { onUserMeters(it) }
        .replay(1).refCount()

    /**
     * Users [A, B] and found [B, C] give [C]; since either side re-emits, a found meter the user
     * adds drops out of this list.
     */
    val found: Observable<List<DisplayUserMeter>> = Observable.combineLatest(user, foundSubject,
        BiFunction<List<DisplayUserMeter>, List<DisplayUserMeter>, List<DisplayUserMeter>> { users, found ->
            found.filter { meter -> users.none { it.uid == meter.uid } }
        })
        .doOnNext { foundList = it }

    val selectedPosition = MutableLiveData<Int>()
    val isSyncing = MutableLiveData<Boolean>()
    val scrollPosition = MutableLiveData<Int>()
    val meterStates = MutableLiveData<HashMap<String, Long>>()
    val updatedMeters = MutableLiveData<ArrayList<String>>()
    val focusedPosition = MutableLiveData<Int>()
    val receivedPosition = MutableLiveData<Int>()
    val shareText = MutableLiveData<String>()

    private fun onUserMeters(list: List<DisplayUserMeter>) {
        userList = list
        // lastAdded is set by addMeter; clearing it makes the focus happen once per added meter.
        val added = list.indexOfFirst { it.uid == meterRepository.lastAdded }
        if (added >= 0) {
            meterRepository.lastAdded = null
            // Posted, so the list shows the meter before the page is focused.
            focusedPosition.postValue(added)
        }
    }

    /**
     * With 2 user and 3 found meters, position 3 is foundList[1]; a position past both lists gives
     * null.
     */
    private fun meterAt(position: Int): DisplayUserMeter? = (userList + foundList).getOrNull(position)

    /**
     * Found pages give null here, so edits, value changes and deletes on them do nothing.
     */
    private fun userMeterAt(position: Int): DisplayUserMeter? = userList.getOrNull(position)

    /**
     * The same send as the background job: the unsent packets go to the server, then the packets
     * stored before the send are marked sent and deleted.
     */
    fun syncMeters() {
        if (isSyncing.value == true) return
        isSyncing.value = true
        // Taken before the send, so packets stored during it are not marked sent and go with a
        // later sync.
        val startTime = System.currentTimeMillis()
        // Send, mark and clear run in order, and the chain stops at the first failure; doFinally
        // clears the flag on success or error.
        sendRepository.sendMeters()
            .andThen(Completable.fromAction { meterRepository.markSent(startTime) })
            .andThen(storageRepository.clearMeters())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { isSyncing.value = false }
            .subscribe({}, {})
            .addTo(disposables)
    }

    /** An empty description is ignored. */
    fun setDescription(position: Int, text: String) {
        val meter = userMeterAt(position) ?: return
        // Whitespace-only text counts as empty; the in-memory description changes before the
        // database write finishes.
        if (text.isBlank()) return
        meter.description = text
        meterRepository.setDescription(meter.uid, text).subscribeOn(Schedulers.io())
            .subscribe({}, {}).addTo(disposables)
    }

    fun setColdValue(position: Int, value: Int) {
        userMeterAt(position)?.let { meterRepository.setColdValue(it, value) }
    }

    fun setHotValue(position: Int, value: Int) {
        userMeterAt(position)?.let { meterRepository.setHotValue(it, value) }
    }

    fun shareMeter(meter: DisplayUserMeter) {
        // A missing reading is shown as "-".
        shareText.value = context.getString(
            R.string.text_share_meter, Validator.link(meter.uid, meter.type, meter.description),
            meter.coldValue?.toString() ?: "-", meter.hotValue?.toString() ?: "-"
        )
    }

    /**
     * Removes the user's meter; the page before it is shown next.
     */
    fun deleteMeter(position: Int) {
        val meter = userMeterAt(position) ?: return
        // Deleting page 3 scrolls to 2, and page 0 stays at 0; the repository change also makes
        // user emit the shorter list.
        meterRepository.deleteMeter(meter.uid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ scrollPosition.value = maxOf(0, position - 1) }, {})
            .addTo(disposables)
    }

    fun openMeter(meter: DisplayUserMeter) {
        // Looked up by UId over both lists; a meter on neither leaves the selection as it is.
        val position = (userList + foundList).indexOfFirst { it.uid == meter.uid }
        if (position >= 0) selectedPosition.value = position
    }

    fun onPageSelected(position: Int) {
        if (position >= 0) selectedPosition.value = position
    }

    fun startScan() {
        // Returns only while a scan runs: a null disposable, or one ended by stopScan or an error,
        // lets a new scan start.
        if (scanDisposable?.isDisposed == false) return
        // Packets are told apart as the user's or found ones once the user's meters are known.
        scanDisposable = user.take(1).flatMap { meterRepository.scan(false) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onPacket(it) }, { errorRelay.errors.onNext(it) })
    }

    fun stopScan() {
        // After disposal isDisposed is true, so a later startScan begins a new scan.
        scanDisposable?.dispose()
    }

    /**
     * A packet of a user's meter whose data differs from the last one seen raises
     * receivedPosition; a packet of another meter adds it to the found meters.
     */
    private fun onPacket(packet: Meter) {
        val uid = packet.deviceUId
        // A new map per packet gives the LiveData a new object each time.
        meterStates.value = HashMap(meterStates.value.orEmpty()).apply { put(uid, packet.timestamp) }
        val position = userList.indexOfFirst { it.uid == uid }
        if (position < 0) {
            if (!foundMeters.containsKey(uid)) {
                // Found meters get type 0 and no description or readings.
                foundMeters[uid] = DisplayUserMeter(uid, 0, null, packet, null, null, false)
                // Only a new UId emits; later packets of a found meter update its seen time but
                // not its lastPacket.
                foundSubject.onNext(foundMeters.values.toList())
            }
            return
        }
        // Set on the user's meter even when its data is unchanged.
        userList[position].lastPacket = packet
        // put returns the previous data, so a repeat returns here; the first packet of a UId,
        // whose previous data is null, counts as a new value.
        if (lastPackets.put(uid, packet.packageData) == packet.packageData) return
        newValues.add(uid)
        // The list only grows and holds each UId at most once.
        if (updatedMeters.value?.contains(uid) != true) {
            updatedMeters.value = ArrayList(updatedMeters.value.orEmpty() + uid)
        }
        receivedPosition.value = position
    }

    /**
     * Emits 0, 1, 2 … once a second, starting one second after subscription, on RxJava's
     * computation scheduler.
     */
    fun updateTimer(position: Int): Observable<Long> = Observable.interval(1, TimeUnit.SECONDS)

    /**
     * A position past both lists gives a null UId, which is never in the set, so the answer is
     * false.
     */
    fun hasNewValue(position: Int): Boolean = meterAt(position)?.uid in newValues

    fun markValueShown(position: Int) {
        meterAt(position)?.let { newValues.remove(it.uid) }
    }

    override fun onCleared() {
        // The scan is held outside disposables, so it is stopped separately.
        stopScan()
        disposables.dispose()
    }
}
