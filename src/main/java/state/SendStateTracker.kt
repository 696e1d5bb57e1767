package state

import android.content.SharedPreferences

/**
 * Counts straight send failures; the count is kept in the preferences, so the next job starts
 * from it.
 */
class SendStateTracker(private val preferences: SharedPreferences) {

    val failureCount: Int
        get() = preferences.getInt(KEY_FAILURE_COUNT, 0)

    /**
     * apply writes in the background but updates the in-memory value at once, so the next
     * failureCount read already sees the new count.
     */
    fun incrementFailureCount() = preferences.edit().putInt(KEY_FAILURE_COUNT, failureCount + 1).apply()

    fun resetFailureCount() = preferences.edit().putInt(KEY_FAILURE_COUNT, 0).apply()

    companion object {
        const val KEY_FAILURE_COUNT = "send_failure_count"
    }
}
