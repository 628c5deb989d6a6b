/*
 * Turns a per-change key function into an index-based one by applying it to the change at that
 * position.
 */
package com.lorverix.kadeai.ui

import com.lorverix.kadeai.net.LedgerChange

internal class MemoriesLedgerItemKey(
    private val key: (LedgerChange) -> Any,
    private val items: List<LedgerChange>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
