/*
 * Generated navigation factory that builds the action to the fourth parking-lot check-in step.
 */
package com.cysalin.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.cysalin.R

class ParkingLotCheckInFragment3Directions private constructor() {
  companion object {
    fun actionParkingLotCheckIn4(): NavDirections = ActionOnlyNavDirections(R.id.actionParkingLotCheckIn4)
  }
}
