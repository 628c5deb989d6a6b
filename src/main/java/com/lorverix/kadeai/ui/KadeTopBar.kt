/*
 * Wraps Material 3's TopAppBar, which needs the experimental opt-in, so screens pass only a title
 * plus optional navigation and action slots. The empty lambdas leave unused slots blank.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/** The app's top bar: a title, an optional way back, and actions at the end. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KadeTopBar(
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    TopAppBar(title = title, navigationIcon = navigationIcon, actions = actions)
}
