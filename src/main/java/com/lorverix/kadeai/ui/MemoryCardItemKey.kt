/*
 * Turns a per-card key function into an index-based one by applying it to items at that position.
 */
package com.lorverix.kadeai.ui

import com.lorverix.kadeai.net.MemoryCard

internal class MemoryCardItemKey(
    private val key: (MemoryCard) -> Any,
    private val items: List<MemoryCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
