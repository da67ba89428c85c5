package com.valmevia.shadou.wear

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsRunAndMissingPermissions() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("Selected: Run", text(R.id.selectedSportText))
        assertEquals("Preview board: time, pace, distance, HR, cadence.", text(R.id.quickStatsText))
        assertEquals("Run is armed on the watch. Next step is wiring live GNSS and sensor storage.", text(R.id.statusText))
        assertEquals("Permissions: GPS missing | activity missing | HR missing", text(R.id.permissionText))
    }
}
