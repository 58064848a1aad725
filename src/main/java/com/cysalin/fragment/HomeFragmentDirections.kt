/*
 * Provides the home screen's navigation actions as argument-free NavDirections, one per action id,
 * for NavController.navigate.
 */
package com.cysalin.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.cysalin.R

class HomeFragmentDirections private constructor() {
    companion object {
        fun actionIntakeForm(): NavDirections = ActionOnlyNavDirections(R.id.actionIntakeForm)

        fun actionParkingLotCheckIn(): NavDirections = ActionOnlyNavDirections(R.id.actionParkingLotCheckIn)
    }
}
