package storage

import io.reactivex.Completable
import metersdao.MeterDao

/**
 * The Completable is deferred: the delete runs only when it is subscribed, on the subscribing
 * thread.
 */
class StorageRepository(private val dao: MeterDao) {

    /**
     * Deletes the packets that are marked as sent.
     */
    fun clearMeters(): Completable = Completable.fromAction { dao.deleteSentMeters() }
}
