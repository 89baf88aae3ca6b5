/*
 * Wraps the given content in MaterialTheme, leaving its default colors, typography and shapes
 * unchanged.
 */
package com.galletra.mahisitapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun MahisitappTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
