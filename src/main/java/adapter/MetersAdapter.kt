/*
 * Shows one page per meter, with the user's meters first and the found meters after them, and
 * gives the page indicator one item per page. The two lists change only when the actions returned
 * by setUserMeters and setFoundMeters are run. Each such run rebinds every page and publishes the
 * new count in itemsCount. Seen times, the meters with new values and the sync flag are shared by
 * all holders. Their setters rebind with a state-only payload. Holder events reach the
 * MeterActionListener as a meter or as its adapter position.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import model.DisplayUserMeter
import ru.belbevio.homecounters.R
import ru.belbevio.homecounters.ui.meters.MeterActionListener
import ru.telririx.recyclerindicator.IndicatorAdapter
import ru.telririx.recyclerindicator.IndicatorItem
import utils.ColorProvider

/**
 * Pages of the user's meters, then of the meters found by the scan.
 */
class MetersAdapter(private val listener: MeterActionListener) :
    RecyclerView.Adapter<MetersAdapter.MeterHolder>(), IndicatorAdapter {

    private var userMeters = emptyList<DisplayUserMeter>()
    private var foundMeters = emptyList<DisplayUserMeter>()
    /**
     * Read by bindState as a map from UId to seen time; an entry that is not a Long reads as never
     * seen.
     */
    private var meterStates: Map<*, *> = emptyMap<Any, Any>()
    /**
     * UIds whose label reads as a new value rather than as last seen.
     */
    private var updatedMeters: List<*> = emptyList<Any>()
    private var isSyncing = false

    val itemsCount = MutableLiveData<Int>()

    /** The returned action applies the list. */
    fun setUserMeters(meters: List<DisplayUserMeter>): () -> Unit = {
        userMeters = meters
        onItemsChanged()
    }

    /**
     * As with setUserMeters, nothing changes until the returned action runs; it must run on the
     * main thread because it sets itemsCount's value.
     */
    fun setFoundMeters(meters: List<DisplayUserMeter>): () -> Unit = {
        foundMeters = meters
        onItemsChanged()
    }

    private fun onItemsChanged() {
        notifyDataSetChanged()
        itemsCount.value = itemCount
    }

    fun setMeterStates(states: HashMap<*, *>) {
        meterStates = states
        // A state-only payload over all pages makes holders rerun just bindState, so the editors
        // keep text the user is typing, which bind would overwrite.
        notifyItemRangeChanged(0, itemCount, PAYLOAD_STATE)
    }

    fun setUpdatedMeters(uids: ArrayList<*>) {
        updatedMeters = uids
        notifyItemRangeChanged(0, itemCount, PAYLOAD_STATE)
    }

    fun setSyncing(syncing: Boolean) {
        isSyncing = syncing
        notifyItemRangeChanged(0, itemCount, PAYLOAD_STATE)
    }

    /**
     * The code goes in as a payload: a code equal to PAYLOAD_STATE rebinds only the state, and any
     * other code causes a full bind.
     */
    fun updateMeter(position: Int, code: Int) = notifyItemChanged(position, code)

    override fun getItemCount() = userMeters.size + foundMeters.size

    /**
     * With 3 user and 2 found meters, itemCount is 5 and position 4 maps to foundMeters[1]; a
     * position of itemCount or more throws IndexOutOfBoundsException.
     */
    private fun meterAt(position: Int) =
        if (position < userMeters.size) userMeters[position] else foundMeters[position - userMeters.size]

    /** User meters are filled dots, found meters rings; the colour tells the meter's type. */
    override fun itemFor(context: Context, index: Int): IndicatorItem {
        val meter = meterAt(index)
        return IndicatorItem(!meter.isUser, ColorProvider().getColor(context, typeColor(meter.type)))
    }

    /**
     * Any type other than cold or hot uses the other colour, including the 0 that MetersViewModel
     * gives found meters.
     */
    private fun typeColor(type: Int) = when (type) {
        TYPE_COLD -> R.color.color_meter_cold
        TYPE_HOT -> R.color.color_meter_hot
        else -> R.color.color_meter_other
    }

    /**
     * attachToRoot is false because RecyclerView adds the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MeterHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_meter, parent, false))

    override fun onBindViewHolder(holder: MeterHolder, position: Int, payloads: MutableList<Any>) {
        // Several coalesced state payloads still bind only the state; an empty list or any other
        // payload falls back to a full bind.
        if (payloads.isNotEmpty() && payloads.all { it == PAYLOAD_STATE }) {
            holder.bindState(meterAt(position))
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(holder: MeterHolder, position: Int) = holder.bind(meterAt(position))

    inner class MeterHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val uid: TextView = view.findViewById(R.id.meter_uid)
        private val data: TextView = view.findViewById(R.id.meter_data)
        private val lastSeen: TextView = view.findViewById(R.id.meter_last_seen)
        private val description: EditText = view.findViewById(R.id.meter_description)
        private val cold: EditText = view.findViewById(R.id.meter_cold)
        private val hot: EditText = view.findViewById(R.id.meter_hot)
        private val share: Button = view.findViewById(R.id.meter_share)
        private val delete: Button = view.findViewById(R.id.meter_delete)
        private val sync: Button = view.findViewById(R.id.meter_sync)
        private val add: Button = view.findViewById(R.id.meter_add)

        init {
            // Handlers look the meter up by its position when the event fires, not when the page
            // was bound, so they follow later list changes.
            view.setOnClickListener { withPosition { listener.onMeterClick(meterAt(it)) } }
            share.setOnClickListener { withPosition { listener.onShareClick(meterAt(it)) } }
            delete.setOnClickListener { withPosition { listener.onDeleteClick(it) } }
            sync.setOnClickListener { listener.onSync() }
            add.setOnClickListener { listener.onAddMeter() }
            description.onDone { text -> withPosition { listener.onDescriptionChanged(text, it) } }
            // Text that is not an Int, such as an empty field, "12a" or a value past
            // Int.MAX_VALUE, is dropped without a call.
            cold.onDone { text -> text.toIntOrNull()?.let { value -> withPosition { listener.onColdValueChanged(it, value) } } }
            hot.onDone { text -> text.toIntOrNull()?.let { value -> withPosition { listener.onHotValueChanged(it, value) } } }
        }

        private fun withPosition(action: (Int) -> Unit) {
            // NO_POSITION means the holder is being removed or its data awaits a change, so the
            // event is dropped.
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) action(bindingAdapterPosition)
        }

        private fun EditText.onDone(action: (String) -> Unit) = setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) action(text.toString())
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs after the callback.
            false
        }

        fun bind(meter: DisplayUserMeter) {
            uid.text = meter.uid
            data.text = meter.lastPacket?.packageData ?: itemView.context.getString(R.string.text_no_data)
            description.setText(meter.description.orEmpty())
            cold.setText(meter.coldValue?.toString().orEmpty())
            hot.setText(meter.hotValue?.toString().orEmpty())
            val userVisibility = if (meter.isUser) View.VISIBLE else View.GONE
            // User meters show the editors and the share, delete and sync buttons; found meters
            // show only add.
            listOf(description, cold, hot, share, delete, sync).forEach { it.visibility = userVisibility }
            add.visibility = if (meter.isUser) View.GONE else View.VISIBLE
            // Ending with bindState makes a full bind refresh the seen label and the sync button
            // as well.
            bindState(meter)
        }

        /** The "last seen" label and the sync state. */
        fun bindState(meter: DisplayUserMeter) {
            val context = itemView.context
            // as? Long turns a missing or non-Long entry into null, which is shown as not seen.
            val seenAt = meterStates[meter.uid] as? Long
            lastSeen.text = when {
                seenAt == null -> context.getString(R.string.text_not_seen)
                meter.uid in updatedMeters -> context.getString(R.string.text_new_value, secondsSince(seenAt))
                else -> context.getString(R.string.text_last_seen, secondsSince(seenAt))
            }
            sync.isEnabled = !isSyncing
            sync.setText(if (isSyncing) R.string.text_syncing else R.string.text_sync)
        }

        // Integer division truncates: a packet seen 65,900 ms ago reads as 65.
        private fun secondsSince(time: Long) = (System.currentTimeMillis() - time) / 1000
    }

    companion object {
        const val TYPE_COLD = 1
        const val TYPE_HOT = 2
        private const val PAYLOAD_STATE = 8
    }
}
