package com.lorverix.kadeai.ui

/** Looks up the content type for the item at an index. */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws; the item itself decides its type.
        return contentType(items[index])
    }
}
