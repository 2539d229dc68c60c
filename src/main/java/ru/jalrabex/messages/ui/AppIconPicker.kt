/*
 * Shows every AppIcon entry as a tappable card, grouped under headings, and reports each selection
 * outcome as a message through onResult. The highlighted icon lives in local Compose state. It is
 * seeded from AppIcons.current, read again once the composable enters composition, and read again
 * after every call to AppIcons.select, whether that call succeeds or throws. The number of columns
 * depends on the user's font scale and the available width, and each row is padded so all cells
 * share one width.
 */
package ru.jalrabex.messages.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun AppIconPicker(
    onResult: (String) -> Unit,
) {
    val context = LocalContext.current
    // remember keeps the highlighted icon across recompositions, so it is only re-read where the
    // code below assigns it.
    var current by remember { mutableStateOf(AppIcons.current(context)) }

    // With Unit as the key, this effect runs once each time the picker enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        current = AppIcons.current(context)
    }

    val fontScale = LocalDensity.current.fontScale

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The first matching branch wins. Font scale 1.3 gives 2 columns at any width. Scale 1.0
        // at 300dp gives 2. Scale 1.0 at 400dp gives 3.
        val columns = when {
            fontScale >= 1.3f -> 2
            maxWidth < 320.dp -> 2
            else -> 3
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // groupBy keeps groups in the order each one first appears in the entries, and keeps
            // the entries' order within each group.
            AppIcon.entries.groupBy { it.group }.forEach { (group, list) ->
                Text(group, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))

                // Each chunk becomes one row. For example, 7 icons with 3 columns give rows of 3,
                // 3 and 1, and the last row is padded with 2 spacers.
                list.chunked(columns).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { icon ->
                            val isSelected = current == icon
                            // runCatching turns any exception from select into the failure branch,
                            // so a failed switch shows an error message instead of crashing. Both
                            // branches re-read the current icon rather than assuming the tapped
                            // one took effect.
                            Surface(
                                onClick = {
                                    runCatching { AppIcons.select(context, icon) }
                                        .onSuccess {
                                            current = AppIcons.current(context)
                                            onResult("Иконка «${icon.title}» выбрана")
                                        }
                                        .onFailure {
                                            current = AppIcons.current(context)
                                            onResult("Не удалось сменить иконку. Попробуйте ещё раз.")
                                        }
                                },
                                shape = RoundedCornerShape(20.dp),
                                color = if (isSelected) MaterialTheme.colorScheme.secondaryContainer
                                        else MaterialTheme.colorScheme.surfaceContainer,
                                border = if (isSelected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
                                modifier = Modifier
                                    .weight(1f)
                                    .semantics {
                                        // Each card is announced to accessibility services as a
                                        // radio button carrying its selected state, matching the
                                        // visual highlight.
                                        this.selected = isSelected
                                        role = Role.RadioButton
                                    },
                            ) {
                                Column(
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 14.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // The image has no content description because the title text
                                    // below already names the icon. Icons flagged whiteBackground
                                    // get a white fill behind the clipped preview.
                                    Image(
                                        painter = painterResource(icon.preview),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(64.dp)
                                            .clip(RoundedCornerShape(18.dp))
                                            .background(
                                                if (icon.whiteBackground) Color.White else Color.Transparent
                                            )
                                    )
                                    Text(
                                        icon.title,
                                        textAlign = TextAlign.Center,
                                        style = MaterialTheme.typography.labelLarge,
                                    )
                                    // This status label repeats the selection in text, so the
                                    // state does not rely on color and border alone.
                                    Text(
                                        text = if (isSelected) "Выбрана" else "Выбрать",
                                        textAlign = TextAlign.Center,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                        // Fill the rest of an incomplete row so cells keep equal widths
                        repeat(columns - row.size) { Spacer(modifier = Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
