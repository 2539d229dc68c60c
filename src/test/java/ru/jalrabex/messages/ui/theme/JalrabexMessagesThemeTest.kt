package ru.jalrabex.messages.ui.theme

import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalrabex.messages.MainActivity
import ru.jalrabex.messages.stubs.Phone

@RunWith(RobolectricTestRunner::class)
class JalrabexMessagesThemeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun dynamicColorsComeFromTheSystemPalette() {
        Phone.start()
        var primary = Color.Unspecified
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            it.setContent { JalrabexMessagesTheme { primary = MaterialTheme.colorScheme.primary } }
        }
        rule.waitForIdle()
        assertEquals(Color(0xFF2A4174), primary)
    }
}
