package com.lorverix.kadeai.ui

/** Looks up the list key for the item at an index. */
class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws; returned keys must be unique.
        return key(items[index])
    }
}
