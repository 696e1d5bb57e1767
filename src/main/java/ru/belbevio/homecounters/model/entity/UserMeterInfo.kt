package ru.belbevio.homecounters.model.entity

/**
 * A meter on the user's list (table UserMeterInfo).
 */
data class UserMeterInfo(
    val meterUId: String,
    val dataType: Int,
    val description: String?
)
