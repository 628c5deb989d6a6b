package com.lorverix.kadeai.ui

import android.content.Context
import android.net.Uri
import com.lorverix.kadeai.net.ExportUpload
import java.io.File
import java.io.IOException

internal suspend fun stageExport(context: Context, uri: Uri, target: File) {
    // A null stream becomes an IOException carrying the message shown to the user.
    val stream = context.contentResolver.openInputStream(uri)
        ?: throw IOException("Couldn't open that file. Pick the zip again.")
    ExportUpload.stage(stream, target)
}
