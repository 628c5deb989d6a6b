package com.lorverix.kadeai.ui

import androidx.compose.runtime.MutableState

internal fun reportUploadProgress(
    generation: Int,
    accepted: Boolean,
    percent: Int,
    uploadGeneration: MutableState<Int>,
    zipBusy: MutableState<Boolean>,
    zipStatus: MutableState<String>,
) {
    // Progress from a superseded or stopped upload, or after the server accepted it, is dropped.
    if (generation != uploadGeneration.value || !zipBusy.value || accepted) {
        return
    }
    // At 100 percent every byte is sent, but the import stays unconfirmed until the server accepts
    // it.
    zipStatus.value = if (percent == 100) {
        "Upload sent. Waiting for the server to confirm the import."
    } else {
        "Uploading the export: $percent percent."
    }
}
