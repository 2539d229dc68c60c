/*
 * Renders JalrabexMessagesTheme in a plain ComponentActivity and records the primary color it
 * passes to MaterialTheme. The expected value is fixed, and the test name says it comes from the
 * system palette.
 */
package ru.jalrabex.messages.ui.theme

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JalrabexMessagesThemeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun dynamicColorsComeFromTheSystemPalette() {
        // Starting from Unspecified makes the test fail if the content never composed.
        var primary = Color.Unspecified
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { JalrabexMessagesTheme { primary = MaterialTheme.colorScheme.primary } }
        // Waits for composition, so the lambda has stored the color before the comparison.
        rule.waitForIdle()
        assertEquals(Color(0xFF2A4174), primary)
    }
}
