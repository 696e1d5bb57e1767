/*
 * Asks for MainViewModel.PERMISSIONS when the button is pressed. When the result arrives and
 * mainViewModel.hasPermissions() is true, it navigates to the meters list; a refusal leaves this
 * screen shown.
 */
package ru.belbevio.homecounters.ui.permission

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import main.MainViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import ru.belbevio.homecounters.R

/**
 * Asks for the permissions the BLE scan needs; once they are granted, goes to the meters list.
 */
class PermissionFragment : Fragment(R.layout.fragment_permission) {

    private val mainViewModel: MainViewModel by sharedViewModel()

    /**
     * The launcher is registered as a property, so it exists before the fragment starts. The
     * callback rechecks through the view model rather than reading the granted map.
     */
    private val request = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (mainViewModel.hasPermissions()) findNavController().navigate(R.id.permissionToMeters)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.permission_button).setOnClickListener {
            request.launch(MainViewModel.PERMISSIONS)
        }
    }
}
