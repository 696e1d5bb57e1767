package model

import ru.belbevio.homecounters.model.entity.Meter

/**
 * A page of the meters list: a user's meter (with its latest packet and the readings the user
 * typed) or a meter found by the BLE scan ([isUser] false).
 */
class DisplayUserMeter(
    val uid: String,
    val type: Int,
    var description: String?,
    var lastPacket: Meter?,
    var coldValue: Int?,
    var hotValue: Int?,
    val isUser: Boolean
)
