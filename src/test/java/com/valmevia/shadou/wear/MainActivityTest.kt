/*
 * Robolectric tests drive MainActivity through its buttons and check the text views, toasts,
 * permission requests and started intents that result. Each test gets a new activity from the
 * field initializers, so no state carries between tests. The helpers find views by id, click them,
 * or grant permissions on the shadow application. A grant must come before the click or resume
 * whose result depends on it.
 */
package com.valmevia.shadou.wear

import android.Manifest
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume. The controller is kept so a
     * test can pause and resume it later.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * This is the expected request in its exact order. assertArrayEquals checks both order and
     * count, so the activity must request all four permissions in this sequence.
     */
    private val all = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACTIVITY_RECOGNITION,
        Manifest.permission.BODY_SENSORS,
    )

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = activity.findViewById<TextView>(id).performClick()

    /**
     * Granting on the shadow application does not call onRequestPermissionsResult, so the activity
     * only sees the change when it checks again.
     */
    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    @Test
    fun launchShowsRunAndMissingPermissions() {
        assertEquals("Selected: Run", text(R.id.selectedSportText))
        assertEquals("Preview board: time, pace, distance, HR, cadence.", text(R.id.quickStatsText))
        assertEquals("Run is armed on the watch. Next step is wiring live GNSS and sensor storage.", text(R.id.statusText))
        // Nothing has been granted at launch, so all three labels show as missing.
        assertEquals("Permissions: GPS missing | activity missing | HR missing", text(R.id.permissionText))
    }

    @Test
    fun sportButtonSetsAllThreeLines() {
        click(R.id.skiButton)
        assertEquals("Selected: Ski", text(R.id.selectedSportText))
        assertEquals("Preview board: time, pace/km, distance, HR, strokes.", text(R.id.quickStatsText))
        assertEquals("Ski is armed on the watch. Next step is wiring live GNSS and sensor storage.", text(R.id.statusText))
    }

    @Test
    fun menuButtonsShowTheirSection() {
        mapOf(
            R.id.homeButton to "Home:", R.id.activityButton to "Activity:", R.id.routesButton to "Routes:",
            R.id.socialButton to "Social:", R.id.profileButton to "Profile:", R.id.settingsButton to "Settings:",
        ).forEach { (id, section) ->
            click(id)
            // Only the text before the first space is compared, so each click must put its section
            // name first in statusText.
            assertEquals(section, text(R.id.statusText).substringBefore(' '))
        }
    }

    @Test
    fun startWithoutPermissionsRequestsThemAndKeepsStatus() {
        // Two of the four permissions are granted, which is still not enough to start. The request
        // below must still contain the full array, not just the missing entries.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BODY_SENSORS)
        val status = text(R.id.statusText)
        click(R.id.startButton)
        assertArrayEquals(all, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals("Grant watch permissions first.", ShadowToast.getTextOfLatestToast())
        assertEquals(status, text(R.id.statusText))
    }

    @Test
    fun startWithPermissionsArmsLastChosenSport() {
        grant(*all)
        click(R.id.bikeButton)
        // Bike is chosen first and then Row, so the session that gets armed must be the last
        // choice, Row.
        click(R.id.rowButton)
        click(R.id.startButton)
        // A null here means no permission request was made at any point during this test.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(
            "Row standalone session prepared. Recorder service and local watch storage are the next implementation step.",
            text(R.id.statusText),
        )
        assertEquals("Row watch session armed.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun historyShowsNextModule() {
        click(R.id.historyButton)
        assertEquals(
            "Watch session history shell is ready. Next step is local watch database and sync to the phone/cloud backup.",
            text(R.id.statusText),
        )
        assertEquals("Watch history is the next module.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun permissionsButtonRequestsThenOpensAppSettings() {
        click(R.id.permissionsButton)
        assertArrayEquals(all, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The system permission request is recorded as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
        grant(*all)
        // Once everything is granted, the same button opens the app's settings page instead of
        // asking again.
        click(R.id.permissionsButton)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:com.valmevia.shadou.wear"), intent.data)
    }

    @Test
    fun permissionLineFollowsRequestResultAndResume() {
        click(R.id.permissionsButton)
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val granted = intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED)
        // The result is delivered by hand, using the request code from the click. Only the
        // location grants exist, so only GPS shows as present.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, all, granted)
        assertEquals("Permissions: GPS | activity missing | HR missing", text(R.id.permissionText))
        grant(*all)
        // Pausing and resuming makes the activity read the grants again without any result
        // callback. trimEnd allows for trailing whitespace in the permission line.
        controller.pause().resume()
        assertEquals("Permissions: GPS | activity | HR", text(R.id.permissionText).trimEnd())
    }
}
