package com.lorverix.kadeai.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorverix.kadeai.net.ProjectFile

// Item content for the project files list: one full-width card per file.
fun ProjectFileCardItem(
    items: List<ProjectFile>,
    model: ProjectsViewModel,
    exportPicker: ManagedActivityResultLauncher<String, Uri?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val file = items[index]
    Card(modifier = Modifier.fillMaxWidth(), content = { ProjectFileCardContent(file, model, exportPicker) })
}
