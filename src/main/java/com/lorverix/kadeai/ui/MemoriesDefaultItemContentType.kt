/*
 * Supplies a content-type function that returns null for every item.
 */
package com.lorverix.kadeai.ui

internal object MemoriesDefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(ledgerChange: Any?): Nothing? {
        return null
    }
}
