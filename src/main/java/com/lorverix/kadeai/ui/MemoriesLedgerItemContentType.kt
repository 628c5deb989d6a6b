/*
 * Adapts a per-change content-type function to a lookup by index, applying it to the change at
 * that position in items.
 */
package com.lorverix.kadeai.ui

import com.lorverix.kadeai.net.LedgerChange

internal class MemoriesLedgerItemContentType(
    private val contentType: (LedgerChange) -> Any?,
    private val items: List<LedgerChange>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
