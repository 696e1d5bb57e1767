/*
 * Shows the user's meters as a horizontal list that snaps to whole pages, and keeps it in step
 * with the shared MetersViewModel and SettingsViewModel. View-model LiveData and Rx streams push
 * meter lists, states, the selection and scroll requests into MetersAdapter. Adapter callbacks and
 * the buttons send edits, syncs, deletes and shares back to the view model, and each edit is
 * followed by an updateMeter call with a fixed numeric payload. Selecting a position starts a
 * timer that redraws that item on each tick, until a new selection or onPause disposes it.
 * Bluetooth state starts and stops the view model's scan, which setupObservers also starts and
 * onDestroyView stops.
 */
package ru.belbevio.homecounters.ui.meters

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import ru.belbevio.homecounters.ui.meters.MeterActionListener
import adapter.MetersAdapter

import base.BaseFragment

import bluetooth.BluetoothStateListener

import meters.MeterRepository

import extensions.createLayoutListener
import extensions.subscribeWithLifecycle
import extensions.updateMargins

import meters.DialogHelper
import meters.MetersDirections
import meters.MetersViewModel

import model.DisplayUserMeter

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

import ru.belbevio.homecounters.R
import ru.belbevio.homecounters.util.AlertDialogShower
import ru.belbevio.homecounters.util.receiver.BluetoothReceiver
import ru.telririx.recyclerindicator.RecyclerIndicator

import screen.SyncableScreen

import settings.SettingsViewModel

import utils.ColorProvider

/**
 * Implements SyncableScreen so a host can start a sync, ask whether one is running and pass in
 * insets. It implements BluetoothStateListener so the receiver built in onViewCreated can switch
 * scanning on and off.
 */
class FragmentMeters : BaseFragment(R.layout.fragment_meters), SyncableScreen, BluetoothStateListener {

    /**
     * Both view models are taken from the host activity's scope through sharedViewModel, so their
     * state outlives this fragment's view and is shared with the activity's other fragments.
     */
    private val viewModel: MetersViewModel by sharedViewModel()

    private val settingsViewModel: SettingsViewModel by sharedViewModel()

    private val meterRepository: MeterRepository by inject()

    /**
     * Set in onAttach and cleared in onDetach. Only the bluetoothReceiver getter reads it, so a
     * receiver built outside that window gets null.
     */
    private var context: Context? = null

    /**
     * Reads the views through requireView() on each layout, so it acts on the current view and
     * page; onResume adds it and onPause removes the same instance.
     */
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        createLayoutListener(
            requireView().findViewById<RelativeLayout>(R.id.meters_container),
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .findViewHolderForAdapterPosition(requireView().findViewById<RecyclerIndicator>(R.id.recycler_indicator).currentPosition)
        ).onGlobalLayout()
    }

    /**
     * Created with the stored context and the current view's lifecycle on each use, so it must be
     * used after onAttach; onViewCreated uses it once for each view.
     */
    private val bluetoothReceiver get() = BluetoothReceiver(this, this, context)

    /**
     * Built on first access. The listener forwards each user action to the view model, then asks
     * the adapter to redraw the affected position with a fixed payload for that action.
     */
    private val metersAdapter: MetersAdapter by lazy {
        MetersAdapter(object : MeterActionListener {
            override fun onSync() {
                viewModel.syncMeters()
            }

            override fun onAddMeter() {
                showQrDialog()
            }

            override fun onDescriptionChanged(text: String, position: Int) {
                viewModel.setDescription(position, text)
                metersAdapter.updateMeter(position, 5)
            }

            override fun onColdValueChanged(position: Int, coldValue: Int) {
                viewModel.setColdValue(position, coldValue)
                metersAdapter.updateMeter(position, 4)
            }

            override fun onShareClick(meter: DisplayUserMeter) {
                viewModel.shareMeter(meter)
            }

            override fun onHotValueChanged(position: Int, hotValue: Int) {
                viewModel.setHotValue(position, hotValue)
                metersAdapter.updateMeter(position, 6)
            }

            override fun onDeleteClick(position: Int) {
                // The delete and the redraw run only if the user confirms in the dialog. The view
                // model removes the meter before the adapter is told to redraw that position.
                dialogShower.showDeleteDialog {
                    viewModel.deleteMeter(position)
                    metersAdapter.updateMeter(position, 7)
                }
            }

            override fun onMeterClick(meter: DisplayUserMeter) {
                viewModel.openMeter(meter)
            }
        })
    }

    /**
     * Lazy and cast on first use, so it must first be used while the fragment is attached. A host
     * that is not an AppCompatActivity makes the cast throw ClassCastException.
     */
    private val dialogShower by lazy { AlertDialogShower(requireActivity() as AppCompatActivity) }

    private val dialogHelper by lazy { DialogHelper(requireActivity() as AppCompatActivity) }

    /**
     * Holds the timer started by updateData. It is disposed before a new one starts and in
     * onPause, so at most one timer drives redraws.
     */
    private var updateTimerSubscription: Disposable? = null

    private fun attachIndicator() {
        val recyclerIndicator = requireView().findViewById<RecyclerIndicator>(R.id.recycler_indicator)
        val recycler = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerIndicator.attachToRecyclerView(recycler)
    }

    /**
     * PagerSnapHelper sets itself as the RecyclerView's fling listener, and attaching a second
     * helper to the same list throws IllegalStateException. setupRecycler therefore calls this
     * once per view.
     */
    private fun attachSnapHelper() {
        val snapHelper = PagerSnapHelper()
        val recycler = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        snapHelper.attachToRecyclerView(recycler)
    }

    /**
     * Does nothing when no position has been selected yet, or when that position has no bound view
     * holder, for example because it is scrolled off screen.
     */
    private fun performSelectedClick() {
        val selectedPosition = viewModel.selectedPosition.value
        if (selectedPosition != null) {
            val selectedView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .findViewHolderForAdapterPosition(selectedPosition)
            selectedView?.itemView?.callOnClick()
        }
    }

    private fun setupRecycler() {
        val linearLayoutManager = LinearLayoutManager(requireContext())
        linearLayoutManager.orientation = RecyclerView.HORIZONTAL
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = linearLayoutManager
            adapter = metersAdapter
            // Any touch on the list re-triggers a click on the selected meter
            setOnTouchListener { _, _ ->
                performSelectedClick()
                // Returning false leaves the touch unconsumed, so scrolling and the item's own
                // clicks still work.
                false
            }
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val layoutManager = recyclerView.layoutManager
                val manager = layoutManager as LinearLayoutManager
                // The page is read only once scrolling has stopped, so a fling that settles
                // through the snap helper reports one final page.
                // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION (-1)
                // when no item is fully visible, and that value reaches onPageSelected unchanged.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val position = manager.findFirstCompletelyVisibleItemPosition()
                    viewModel.onPageSelected(position)
                }
            }
        })
        attachIndicator()
        attachSnapHelper()
        metersAdapter.itemsCount.observe(this, Observer {
            onEmptyStateChanged(it)
        })
    }

    /**
     * A count of 0 makes empty_layout visible through showContent, any other count hides it
     * through hideContent, and null is ignored.
     */
    private fun onEmptyStateChanged(itemCount: Int?) {
        if (itemCount != null) {
            if (itemCount == 0) {
                showContent()
            } else {
                hideContent()
            }
        }
    }

    /**
     * Fills the text_version format string with a fixed argument. applyConnectionColor later
     * recolors this same view.
     */
    private fun setVersionText() {
        requireView().findViewById<TextView>(R.id.version_text)
            .setText(resources.getString(R.string.text_version, "3.3.16"))
    }

    private fun onAddClick(it: View) {
        showQrDialog()
    }

    private fun onSyncClick(it: View) {
        viewModel.syncMeters()
    }

    private fun hideContent() {
        requireView().findViewById<RelativeLayout>(R.id.empty_layout).visibility = View.INVISIBLE
    }

    private fun navigateTo(directions: NavDirections) {
        findNavController().navigate(directions)
    }

    private fun showContent() {
        requireView().findViewById<RelativeLayout>(R.id.empty_layout).visibility = View.VISIBLE
    }

    /**
     * The flag is resolved from Koin on each call. True selects the metersToGoogleQr destination
     * and false selects metersToChinaQr.
     */
    private fun openQrScreen() {
        val isGoogleQrEnabled: Boolean by inject()
        val directions = if (isGoogleQrEnabled)
            MetersDirections.metersToGoogleQr() else MetersDirections.metersToChinaQr()
        navigateTo(directions)
    }

    /**
     * Only when the dialog's action fires is the repository scan reset, and that reset happens
     * before navigation to the QR screen.
     */
    private fun showQrDialog() {
        dialogHelper.showScanDialog {
            meterRepository.resetScan()
            openQrScreen()
        }
    }

    private fun scrollToPosition(it: Int) {
        requireView().findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(it)
    }

    /**
     * Scrolls to the position first, then asks the adapter to redraw that item with payload 2.
     */
    private fun selectMeter(it: Int) {
        scrollToPosition(it)
        metersAdapter.updateMeter(it, 2)
    }

    /**
     * startScan runs before any observer is attached, and onDestroyView calls stopScan to balance
     * it. The LiveData observers here are bound to viewLifecycleOwner, so they go away with the
     * view and are added again for each new view.
     */
    private fun setupObservers() {
        viewModel.startScan()
        observeMeters()
        observeSelectedPosition()
        observeFlags()
        observeCounter()
        observeConnection()
        observeShare()
    }

    private fun observeFlags() {
        viewModel.isSyncing.observe(viewLifecycleOwner, Observer {
            applyAdapterFlag(it)
        })
        viewModel.scrollPosition.observe(viewLifecycleOwner, Observer {
            onScrollRequested(it)
        })
    }

    private fun applyAdapterFlag(isLoading: Boolean?) {
        if (isLoading != null) {
            metersAdapter.setSyncing(isLoading)
        }
    }

    private fun onScrollRequested(it: Int?) {
        if (it != null) {
            scrollToPosition(it)
        }
    }

    private fun observeSelectedPosition() {
        viewModel.selectedPosition.observe(viewLifecycleOwner, Observer {
            onSelectedPositionChanged(it)
        })
    }

    /**
     * Redraws the newly selected item with payload 3 and restarts the update timer for that
     * position. A null value changes nothing.
     */
    private fun onSelectedPositionChanged(it: Int?) {
        if (it != null) {
            val position = it
            metersAdapter.notifyItemChanged(position, 3)
            updateData(position)
        }
    }

    /**
     * For the two Rx streams, the adapter setter runs inside map and whatever it returns is then
     * invoked by the third argument. The fourth argument is an empty lambda.
     */
    private fun observeMeters() {
        subscribeWithLifecycle(viewModel.user.map {
            metersAdapter.setUserMeters(it)
        }, viewLifecycleOwner, { it() }, {})

        subscribeWithLifecycle(viewModel.found.map {
            metersAdapter.setFoundMeters(it)
        }, viewLifecycleOwner, { it() }, {})

        viewModel.meterStates.observe(viewLifecycleOwner, Observer {
            onMetersMapChanged(it)
        })
        viewModel.updatedMeters.observe(viewLifecycleOwner, Observer {
            onUserListChanged(it)
        })
        viewModel.focusedPosition.observe(viewLifecycleOwner, Observer {
            onScrollPositionChanged(it)
        })
    }

    private fun onMetersMapChanged(it: HashMap<*, *>?) {
        if (it != null) {
            metersAdapter.setMeterStates(it)
        }
    }

    private fun onUserListChanged(it: ArrayList<*>?) {
        if (it != null) {
            metersAdapter.setUpdatedMeters(it)
        }
    }

    private fun onScrollPositionChanged(it: Int?) {
        if (it != null) {
            val userMeterPosition = it
            selectMeter(userMeterPosition)
        }
    }

    private fun observeShare() {
        viewModel.shareText.observe(viewLifecycleOwner, Observer {
            shareText(it)
        })
    }

    /**
     * Wraps a plain-text ACTION_SEND intent in a chooser titled with text_share. A null value
     * means there is nothing to share, so it is skipped.
     */
    private fun shareText(text: String?) {
        if (text != null) {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }

            val shareIntent = Intent.createChooser(sendIntent, getString(R.string.text_share))
            startActivity(shareIntent)
        }
    }

    private fun observeCounter() {
        viewModel.receivedPosition.observe(viewLifecycleOwner, Observer {
            onCounterChanged(it)
        })
    }

    private fun onCounterChanged(it: Int?) {
        if (it != null) {
            refreshMeter(it)
        }
    }

    private fun observeConnection() {
        settingsViewModel.connected.observe(viewLifecycleOwner, Observer {
            applyConnectionColor(it)
        })
    }

    /**
     * When connected the text uses color_active_text; when disconnected it uses
     * color_contrast_normal with an extra true argument to ColorProvider. Null leaves the current
     * color as it is.
     */
    private fun applyConnectionColor(isEspConnected: Boolean?) {
        if (isEspConnected != null) {
            if (isEspConnected) {
                requireView().findViewById<TextView>(R.id.version_text)
                    .setTextColor(
                        ColorProvider().getColor(
                            requireContext(),
                            R.color.color_active_text
                        )
                    )
            } else if (!isEspConnected) {
                requireView().findViewById<TextView>(R.id.version_text)
                    .setTextColor(
                        ColorProvider().getColor(
                            requireContext(),
                            R.color.color_contrast_normal,
                            true
                        )
                    )
            }
        }
    }

    /**
     * Disposes any earlier timer so only the latest selection ticks. Ticks are observed on the
     * main thread and redraw that position with payload 8. In the error lambda, it is the
     * Throwable, and onUpdateError ignores it.
     */
    private fun updateData(it: Int) {
        updateTimerSubscription?.dispose()
        updateTimerSubscription =
            viewModel.updateTimer(it).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { tick -> onUpdateTick(it, tick) },
                { onUpdateError(it) }
            )
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun unsubscribeForUpdate() {
        viewModel.meterStates.removeObservers(this)
        viewModel.updatedMeters.removeObservers(this)
        viewModel.focusedPosition.removeObservers(this)
        viewModel.scrollPosition.removeObservers(this)
    }

    /**
     * The tick value is unused. Every tick triggers the same redraw of the given position.
     */
    private fun onUpdateTick(position: Int, it: Long) {
        metersAdapter.notifyItemChanged(position, 8)
    }

    private fun onUpdateError(it: Throwable) {}

    /**
     * Redraws with payload 3 only when the view model reports a new value for that position. The
     * value is marked as shown first, so a later signal for the same position redraws only if
     * hasNewValue is true again.
     */
    private fun refreshMeter(it: Int) {
        if (viewModel.hasNewValue(it)) {
            viewModel.markValueShown(it)
            metersAdapter.notifyItemChanged(it, 3)
        }
    }

    /**
     * Stops the scan that setupObservers started for this view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.stopScan()
    }

    override fun onDetach() {
        super.onDetach()
        context = null
    }

    /**
     * Removes the same listener instance that onResume added, and stops the update timer. The
     * timer restarts only when onSelectedPositionChanged calls updateData again.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<RelativeLayout>(R.id.meters_container)
            .viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        updateTimerSubscription?.dispose()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<RelativeLayout>(R.id.meters_container)
            .viewTreeObserver
            .addOnGlobalLayoutListener(globalLayoutListener)
    }

    /**
     * A fresh BluetoothReceiver is built from the context stored in onAttach and starts observing
     * before the view-model observers are set up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bluetoothReceiver.observe()
        setupObservers()
    }

    /**
     * The recycler is configured before the buttons get their click listeners. Both the add button
     * and the adapter's onAddMeter lead to the same scan dialog.
     */
    override fun initViews() {
        setupRecycler()
        setVersionText()
        requireView().findViewById<ImageView>(R.id.add_button)
            .setOnClickListener { onAddClick(it) }
        requireView().findViewById<ImageView>(R.id.sync_button)
            .setOnClickListener { onSyncClick(it) }
    }

    /**
     * Reports false until isSyncing holds a value.
     */
    override fun isSyncInProgress(): Boolean {
        return viewModel.isSyncing.value ?: false
    }

    /**
     * The empty-state block and the version block get the same top and bottom margins.
     */
    override fun applyInsets(marginTop: Int, marginBottom: Int) {
        requireView().findViewById<LinearLayout>(R.id.no_items).updateMargins(top = marginTop, bottom = marginBottom)
        requireView().findViewById<RelativeLayout>(R.id.version_layout).updateMargins(top = marginTop, bottom = marginBottom)
    }

    override fun startSync() {
        viewModel.syncMeters()
    }

    /**
     * Connected starts the view model's scan and disconnected stops it. This is the same pair of
     * calls that setupObservers and onDestroyView make.
     */
    override fun onBluetoothStateChanged(isConnected: Boolean) {
        if (isConnected) {
            viewModel.startScan()
        } else if (!isConnected) {
            viewModel.stopScan()
        }
    }

    /**
     * Stores the context that bluetoothReceiver reads. onDetach clears it again.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }
}
