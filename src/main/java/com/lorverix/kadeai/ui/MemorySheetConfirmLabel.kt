/*
 * Draws a fixed label string as Text inside a RowScope slot, so a plain string can be passed where
 * row content is expected. The class is private to this file.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class MemorySheetConfirmLabel(
    private val confirmLabel: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(confirmLabel)
    }
}
