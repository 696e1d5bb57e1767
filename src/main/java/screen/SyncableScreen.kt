/*
 * A screen that can report whether a sync is running and start one.
 */
package screen

interface SyncableScreen {
    fun isSyncInProgress(): Boolean
    fun startSync()
}
