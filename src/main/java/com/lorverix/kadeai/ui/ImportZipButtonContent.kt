/*
 * Shows the zip-import button label, reading "Working…" while the caller-owned zipBusy flag is
 * true.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ImportZipButtonContent(private val zipBusy: MutableState<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (zipBusy.value) "Working…" else "Pick the zip and import")
    }
}
