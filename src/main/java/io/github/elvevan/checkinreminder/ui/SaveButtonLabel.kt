/*
 * Shows a save button's fixed label text, tinted with the palette's brand color.
 */
package io.github.elvevan.checkinreminder.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.github.elvevan.checkinreminder.ui.theme.Palette

/**
 * The RowScope receiver means this can only be called inside row content, such as a button's.
 */
@Composable
fun RowScope.SaveButtonLabel() {
    Text("저장", color = Palette.brand)
}
