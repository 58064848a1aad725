/*
 * Gives the navigation action from the last check-in screen back to home as argument-free
 * NavDirections.
 */
package com.cysalin.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.cysalin.R

class ParkingLotCheckInFragment4Directions private constructor() {
    companion object {
        fun actionCheckInToHome(): NavDirections = ActionOnlyNavDirections(R.id.actionCheckInToHome)
    }
}
