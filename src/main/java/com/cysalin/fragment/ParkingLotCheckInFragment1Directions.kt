/*
 * Generated navigation factory that builds the action to the second parking-lot check-in step.
 */
package com.cysalin.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.cysalin.R

class ParkingLotCheckInFragment1Directions private constructor() {
  companion object {
    fun actionParkingLotCheckIn2(): NavDirections = ActionOnlyNavDirections(R.id.actionParkingLotCheckIn2)
  }
}
