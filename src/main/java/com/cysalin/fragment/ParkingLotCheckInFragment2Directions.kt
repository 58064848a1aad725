/*
 * Generated navigation factory that builds the action to the third parking-lot check-in step.
 */
package com.cysalin.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.cysalin.R

class ParkingLotCheckInFragment2Directions private constructor() {
  companion object {
    fun actionParkingLotCheckIn3(): NavDirections = ActionOnlyNavDirections(R.id.actionParkingLotCheckIn3)
  }
}
