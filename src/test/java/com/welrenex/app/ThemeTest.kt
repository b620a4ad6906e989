/*
 * Renders AppTheme three times under Robolectric and checks the primary colour each content block
 * sees: the dynamic light scheme by default, then Purple40 for the fixed light scheme and Purple80
 * for the fixed dark scheme.
 */
package com.welrenex.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.ui.graphics.Color
import com.welrenex.app.ui.theme.AppTheme
import com.welrenex.app.ui.theme.Purple40
import com.welrenex.app.ui.theme.Purple80
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @Test
    fun dynamicColourOnAndroid12AndUpElseFixedSchemes() {
        val primaries = mutableListOf<Color>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // Each content lambda records the primary colour during composition, so the list order
            // follows these three calls.
            AppTheme(darkTheme = false) { primaries += MaterialTheme.colorScheme.primary }
            AppTheme(darkTheme = false, dynamicColor = false) { primaries += MaterialTheme.colorScheme.primary }
            AppTheme(darkTheme = true, dynamicColor = false) { primaries += MaterialTheme.colorScheme.primary }
        }
        // Drains pending main-looper work so that composition has run before the assertion.
        ShadowLooper.idleMainLooper()
        // Only the first three entries are compared, since recomposition could append more.
        assertEquals(listOf(dynamicLightColorScheme(activity).primary, Purple40, Purple80), primaries.take(3))
    }
}
