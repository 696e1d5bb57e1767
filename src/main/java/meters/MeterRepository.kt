package meters

import android.content.SharedPreferences
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import metersdao.MeterDao
import model.DisplayUserMeter
import ru.belbevio.homecounters.model.entity.Meter
import ru.belbevio.homecounters.model.entity.UserMeterInfo

/**
 * The user's meters, the packets received from meters, and the last QR scan result.
 */
class MeterRepository(
    private val dao: MeterDao,
    private val bleClient: RxBleClient,
    private val preferences: SharedPreferences
) {

    /**
     * Starts with one value, so userMeters() loads at once. Each onNext reloads the list.
     */
    private val changes = BehaviorSubject.createDefault(Unit)
    /**
     * A result sent with no subscriber is dropped here, but scanResult keeps it.
     */
    private val scans = PublishSubject.create<String>()

    /** The last QR text handed in by the QR screen; resetScan() clears it. */
    var scanResult: String? = null
        private set

    /** The UId of the meter added last, until the meters list has shown it. */
    @Volatile
    var lastAdded: String? = null

    /**
     * The user's meters, loaded again after each change made through this repository.
     */
    fun userMeters(): Observable<List<DisplayUserMeter>> = changes.observeOn(Schedulers.io()).map {
        dao.userMeters.map {
            // One query per meter for its latest packet. A reading never set is null.
            DisplayUserMeter(
                it.meterUId, it.dataType, it.description, dao.getLatestMeter(it.meterUId),
                reading(KEY_COLD, it.meterUId), reading(KEY_HOT, it.meterUId), true
            )
        }
    }

    /**
     * Adds the meter unless it is on the list already; returns whether it was added.
     */
    fun addMeter(info: UserMeterInfo): Boolean {
        // A UId that is on the list already changes nothing.
        if (dao.userMeters.any { it.meterUId == info.meterUId }) return false
        dao.insertUserMeter(info)
        // Set before the change is emitted, so the reloaded list can find the meter.
        lastAdded = info.meterUId
        changes.onNext(Unit)
        return true
    }

    fun deleteMeter(uid: String): Completable = Completable.fromAction {
        dao.deleteUserMeter(uid)
        // Emitted only after the delete returns.
        changes.onNext(Unit)
    }

    fun setDescription(uid: String, description: String): Completable =
        Completable.fromAction { dao.updateDescription(uid, description) }

    fun setColdValue(meter: DisplayUserMeter, value: Int) {
        // The shown meter is changed in place; apply() writes the preference in the background.
        meter.coldValue = value
        preferences.edit().putInt(KEY_COLD + meter.uid, value).apply()
    }

    fun setHotValue(meter: DisplayUserMeter, value: Int) {
        meter.hotValue = value
        preferences.edit().putInt(KEY_HOT + meter.uid, value).apply()
    }

    private fun reading(key: String, uid: String): Int? =
        if (preferences.contains(key + uid)) preferences.getInt(key + uid, 0) else null

    /**
     * Marks the packets stored up to [jobStartTime] as sent.
     */
    fun markSent(jobStartTime: Long) = dao.markSent(jobStartTime)

    /**
     * Scans BLE until disposed and stores each advertisement as a packet: UId the device address,
     * packageData the advertisement's bytes in hex.
     */
    fun scan(isBackground: Boolean): Observable<Meter> =
        bleClient.scanBleDevices(ScanSettings.Builder().build())
            .observeOn(Schedulers.io())
            .map {
                // Each byte gives two hex digits: bytes 10 and -1 give "0aff".
                Meter(
                    timestamp = System.currentTimeMillis(),
                    isBackground = isBackground,
                    packageData = it.scanRecord.bytes.joinToString("") { byte -> "%02x".format(byte) },
                    deviceUId = it.bleDevice.macAddress
                )
            }
            .doOnNext { dao.insertMeter(it) }

    fun setScanResult(text: String) {
        // Set before it is emitted, so subscribers can read scanResult.
        scanResult = text
        scans.onNext(text)
    }

    fun scanResults(): Observable<String> = scans

    fun resetScan() {
        scanResult = null
    }

    companion object {
        private const val KEY_COLD = "cold_value_"
        private const val KEY_HOT = "hot_value_"
    }
}
