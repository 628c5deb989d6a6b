/*
 * Supplies a key function that returns null for any item passed to it.
 */
package com.lorverix.kadeai.ui

internal object MemoriesDefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(ledgerChange: Any?): Nothing? {
        return null
    }
}
