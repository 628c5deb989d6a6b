/*
 * Draws one bottom-bar item per tab from a list of label, icon and screen triples, all driven by a
 * single shared MutableState that is both read for highlighting and written on click. Because the
 * state is read during composition, assigning a new screen recomposes the row and moves the
 * highlight.
 */
package com.lorverix.kadeai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription

/**
 * Content of the bottom navigation bar: one [NavigationBarItem] per tab. A tab is selected when
 * its screen has the same type as [currentScreen], and clicking it makes its screen current.
 */
internal class NavTabsRowContent(
    private val tabs: List<Triple<String, ImageVector, Screen>>,
    private val currentScreen: MutableState<Screen>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // NavigationBarItem is an extension on RowScope, so the passed scope must be made the
        // receiver here.
        with(scope) {
            // Items follow list order, and an empty list draws nothing. The icon has no
            // description while the label's semantics are replaced by its text, so each item is
            // announced once by its label.
            tabs.forEach { (label, image, screen) ->
                NavigationBarItem(
                    selected = currentScreen.value::class == screen::class,
                    onClick = { currentScreen.value = screen },
                    icon = {
                        Icon(
                            imageVector = image,
                            contentDescription = null,
                        )
                    },
                    label = {
                        Text(
                            text = label,
                            modifier = Modifier.clearAndSetSemantics { contentDescription = label },
                        )
                    },
                )
            }
        }
    }
}
