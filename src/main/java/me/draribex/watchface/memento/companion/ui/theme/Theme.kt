/*
 * Wraps composable content in Material 3's default theme, with no custom colors, typography or
 * shapes.
 */
package me.draribex.watchface.memento.companion.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun MementoCompanionTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
