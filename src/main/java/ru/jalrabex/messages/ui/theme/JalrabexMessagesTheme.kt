/*
 * Builds the app's Material 3 theme: it takes the platform's dynamic light or dark color scheme
 * for the current context, replaces four background and surface colors with fixed values, and
 * pairs the result with one shared set of rounded shapes.
 */
package ru.jalrabex.messages.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Corner radii grow with each size step, from 10 dp for extraSmall to 36 dp for extraLarge, and
 * every theme call reuses this instance.
 */
private val jalrabexShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(36.dp)
)

/**
 * Тема Material 3 с динамическими цветами Android 12+.
 * В тёмном режиме используется чёрный фон.
 */
@Composable
fun JalrabexMessagesTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val context = LocalContext.current
    // copy keeps the dynamic palette but overrides background, surface and the two highest surface
    // containers, so these four never follow the system colors.
    val scheme = (if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)).copy(
        background = if (dark) Color.Black else Color(0xFFF4F5F8),
        surface = if (dark) Color(0xFF171717) else Color.White,
        surfaceContainerHigh = if (dark) Color(0xFF1C1C1E) else Color(0xFFFDFDFE),
        surfaceContainerHighest = if (dark) Color(0xFF242426) else Color(0xFFF0F1F5)
    )
    MaterialTheme(colorScheme = scheme, shapes = jalrabexShapes, content = content)
}
