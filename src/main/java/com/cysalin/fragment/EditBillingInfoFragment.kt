/*
 * Shows an editable billing form prefilled from SharingManager, with a state spinner fed by
 * STATES. Saving checks the fields in a fixed order and stops at the first problem. If every check
 * passes, it records which values differ from sikkaUser, writes them back, clears the cached
 * patient and navigates up. The chosen state lives in the state field and is written only by the
 * spinner listener. navController is assigned in onViewCreated before the click listeners are
 * attached, so onClick can rely on it.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.adapter.BaseSpinnerAdapter
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharingManager
import com.cysalin.utils.STATES
import com.cysalin.utils.showToast

class EditBillingInfoFragment : BaseFragment(), View.OnClickListener {

    lateinit var navController: NavController
    /**
     * Empty until the spinner reports a selection. Save is refused while it is still empty.
     */
    var state: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs on every view creation, so returning to this screen from the back stack logs
        // another screen view.
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf("Screen Name" to "Edit Billing Info"))
        return inflater.inflate(R.layout.fragment_edit_billing_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbarTitle("Edit Billing Info")

        navController = Navigation.findNavController(view)
        // The cast requires the layout's root to be a RelativeLayout. Any other root type throws
        // ClassCastException here.
        TypefaceHelper.getInstance().setTypeface(view as RelativeLayout, "fonts/HelveticaNeue.ttf")

        requireView().findViewById<EditText>(R.id.name_edit_text).setText(SharingManager.sikkaUser?.fullName ?: "")
        // The phone number is shown formatted for the US. If PhoneNumberUtils cannot format it, it
        // returns null and the field is left blank.
        requireView().findViewById<EditText>(R.id.phone_edit_text).setText(PhoneNumberUtils.formatNumber(SharingManager.getPhone(), "US"))
        requireView().findViewById<EditText>(R.id.address_edit_text).setText(SharingManager.getAddress())
        requireView().findViewById<EditText>(R.id.city_edit_text).setText(SharingManager.getCity())
        requireView().findViewById<EditText>(R.id.zip_edit_text).setText(SharingManager.getZipcode())

        // Without a context (for example, after the fragment is detached), the spinner gets no
        // adapter or listener, so state stays empty and save will refuse.
        context?.let {
            val stateAdapter = BaseSpinnerAdapter(it, R.layout.text_spinner, STATES)
            stateAdapter.setDropDownViewResource(R.layout.text_spinner_dropdown)
            val stateSpinner = requireView().findViewById<Spinner>(R.id.state_spinner)
            stateSpinner.adapter = stateAdapter
            stateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, selectedView: View?, pos: Int, id: Long) {
                    // The adapter was built from the same STATES list, so a spinner position maps
                    // directly to the matching entry.
                    state = STATES[pos]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        // A null or empty stored state leaves the spinner at its default position. Otherwise the
        // saved state is preselected and the listener copies it into state.
        SharingManager.getState()?.let {
            if (it.isNotEmpty()) {
                requireView().findViewById<Spinner>(R.id.state_spinner).setSelection(STATES.indexOf(it))
            }
        }

        // Both buttons share this fragment as their listener, and onClick tells them apart by view
        // id.
        requireView().findViewById<TextView>(R.id.save_changes_text).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.cancel_text).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.cancel_text -> navController.navigateUp()

            R.id.save_changes_text -> {
                val name = requireView().findViewById<EditText>(R.id.name_edit_text)
                val phone = requireView().findViewById<EditText>(R.id.phone_edit_text)
                val address = requireView().findViewById<EditText>(R.id.address_edit_text)
                val city = requireView().findViewById<EditText>(R.id.city_edit_text)
                val zip = requireView().findViewById<EditText>(R.id.zip_edit_text)

                // Old errors are cleared first, so a field that has since been fixed does not keep
                // its message.
                name.error = null
                phone.error = null
                address.error = null
                city.error = null
                zip.error = null

                // Each failed check returns from onClick, so only the first failing field is
                // marked. For example, with both name and city empty, only name shows an error.
                name.apply {
                    if (text.isEmpty()) {
                        error = "Please enter your name as it appears on your card"
                        return
                    }
                }

                phone.apply {
                    if (text.isEmpty()) {
                        error = "Please enter your Phone Number"
                        return
                    }
                }

                address.apply {
                    if (text.isEmpty()) {
                        error = "Please enter your Street Address"
                        return
                    }
                }

                city.apply {
                    if (text.isEmpty()) {
                        error = "Please enter your City"
                        return
                    }
                }

                zip.apply {
                    if (text.isEmpty()) {
                        error = "Please enter your Zip Code"
                        return
                    }
                    // Only a minimum length is enforced: "1234" is rejected, while "123456789"
                    // passes.
                    if (text.length < 5) {
                        error = "Zip Code must be 5 digits long"
                        return
                    }
                }

                // A Spinner has no error slot, so a missing state is reported with a toast
                // instead.
                if(state.isEmpty()) {
                    context.showToast("Please select a State")
                    return
                }

                // Changed fields must be collected before the write-back, because afterwards every
                // comparison would match.
                val editFields = ArrayList<String>()

                // If sikkaUser is null, the left side is null and never equals the text, so every
                // field is listed even though the writes below do nothing.
                if (SharingManager.sikkaUser?.fullName != name.text.toString()) {
                    editFields.add("Name")
                }
                if (SharingManager.sikkaUser?.cell != phone.text.toString()) {
                    editFields.add("Phone Number")
                }
                if (SharingManager.sikkaUser?.addressLine1 != address.text.toString()) {
                    editFields.add("Address")
                }
                if (SharingManager.sikkaUser?.city != city.text.toString()) {
                    editFields.add("City")
                }
                if (SharingManager.sikkaUser?.state != state) {
                    editFields.add("State")
                }
                if (SharingManager.sikkaUser?.zipcode != zip.text.toString()) {
                    editFields.add("Zip Code")
                }

                // These writes are null-safe, so they have no effect when sikkaUser is null.
                SharingManager.sikkaUser?.fullName = name.text.toString()
                SharingManager.sikkaUser?.cell = phone.text.toString()
                SharingManager.sikkaUser?.addressLine1 = address.text.toString()
                SharingManager.sikkaUser?.city = city.text.toString()
                SharingManager.sikkaUser?.state = state
                SharingManager.sikkaUser?.zipcode = zip.text.toString()
                // The billing getters read the patient record before sikkaUser; without it they
                // return the values just edited.
                SharingManager.patient = null

                // The edited flag and the analytics event happen only when something changed.
                // Navigating up happens either way.
                if (editFields.isNotEmpty()) {
                    SharingManager.billingInfoEdited = true
                    MixpanelManager.mixpanel?.trackMap("Edit Billing Info", mapOf("Fields" to editFields))
                }

                navController.navigateUp()
            }
        }
    }
}
