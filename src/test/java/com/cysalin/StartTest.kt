/*
 * Checks under Robolectric which screen the app opens on: sign-up while the signed_up preference
 * is unset, sign-in once it is true, and the home screen, with the user's name in nav_layout,
 * after a signed-in activity is recreated.
 */
package com.cysalin

import com.cysalin.manager.SharedPreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestSupport() {
    @Test
    fun opensOnSignUpThenOnSignInOnceSignedUp() {
        launch()
        assertEquals(R.id.signUpFragment, destination())

        SharedPreferenceManager.putBoolean("signed_up", true)
        launch()
        assertEquals(R.id.signInFragment, destination())
    }

    @Test
    fun aRecreatedActivityKeepsItsScreenAndMenu() {
        signIn()
        controller.recreate()
        idle()
        assertEquals(R.id.homeFragment, destination())
        assertTrue(texts(activity.findViewById(R.id.nav_layout)).contains("Jane Doe"))
    }
}
