/*
 * Writes analytics events through the DAO, each stamped with the current time and the background
 * type. ScanRepository records its scan start through the same store method.
 */
package analytics

import analyticsdao.AnalyticEventDao
import io.reactivex.Completable
import ru.belbevio.homecounters.model.analytic.AnalyticEvent

/**
 * Stores the background jobs' analytics events. The Completables run where they are subscribed.
 */
class AnalyticsRepository(private val dao: AnalyticEventDao) {

    fun startSend(): Completable = store(EVENT_SEND_START, "send started")

    fun stopSend(): Completable = store(EVENT_SEND_STOP, "send stopped")

    /**
     * Completable.fromAction runs the insert on each subscription, so subscribing twice stores two
     * rows.
     */
    fun store(event: Int, message: String): Completable = Completable.fromAction {
        dao.insert(AnalyticEvent(event, TYPE_BACKGROUND, message, System.currentTimeMillis()))
    }

    companion object {
        const val EVENT_SEND_START = 1
        const val EVENT_SEND_STOP = 2
        const val EVENT_SCAN_START = 3
        const val TYPE_BACKGROUND = 1
    }
}

class ScanRepository(private val analyticsRepository: AnalyticsRepository) {

    fun startScan(): Completable = analyticsRepository.store(AnalyticsRepository.EVENT_SCAN_START, "scan started")
}
