package ru.belbevio.homecounters.model.analytic

/**
 * One analytics record (table AnalyticEvents); [eventType] is the column event_type.
 */
data class AnalyticEvent(
    val event: Int,
    val eventType: Int,
    val message: String,
    val timestamp: Long,
    val id: Long = 0
)
