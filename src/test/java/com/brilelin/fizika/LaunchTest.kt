package com.brilelin.fizika

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun notActivatedOpensActivation() {
        val act = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val next: Intent = shadowOf(act).nextStartedActivity
        assertEquals(ActivateActivity::class.java.name, next.component!!.className)
    }
}
