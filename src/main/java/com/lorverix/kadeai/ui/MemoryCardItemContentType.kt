/*
 * Adapts a per-card content-type function to a lookup by index, applying it to the card at that
 * position in items.
 */
package com.lorverix.kadeai.ui

import com.lorverix.kadeai.net.MemoryCard

internal class MemoryCardItemContentType(
    private val contentType: (MemoryCard) -> Any?,
    private val items: List<MemoryCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
