/*
 * Callbacks that a meters-list page sends to its host. Edits and delete carry the page position,
 * while share and click pass the DisplayUserMeter itself.
 */
package ru.belbevio.homecounters.ui.meters

import model.DisplayUserMeter

/**
 * The actions of a page of the meters list.
 */
interface MeterActionListener {
    fun onSync()
    fun onAddMeter()
    fun onDescriptionChanged(text: String, position: Int)
    fun onColdValueChanged(position: Int, coldValue: Int)
    fun onShareClick(meter: DisplayUserMeter)
    fun onHotValueChanged(position: Int, hotValue: Int)
    fun onDeleteClick(position: Int)
    fun onMeterClick(meter: DisplayUserMeter)
}
