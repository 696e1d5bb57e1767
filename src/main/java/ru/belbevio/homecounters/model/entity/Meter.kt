package ru.belbevio.homecounters.model.entity

/**
 * One packet received from a meter (table Meter); [timestamp] is when it was stored.
 */
data class Meter(
    val id: Long = 0,
    val isEncrypted: Boolean = false,
    val packetCounter: Int? = null,
    val packetVersion: Int? = null,
    val deviceValue: Double? = null,
    val batteryValue: Double? = null,
    val temperatureValue: Double? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val accuracy: Double? = null,
    val timestamp: Long,
    val isBackground: Boolean,
    val packageData: String,
    val deviceUId: String,
    val isSent: Boolean = false,
    val deviceType: Int = 0,
    val deviceModel: Int = 0,
    val deviceSerNum: Long = 0
)
