package com.lorverix.kadeai.ui

import kotlin.jvm.internal.Lambda

/** Looks up the content type for the item at an index. */
class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        // An index outside items throws; the item itself decides its type.
        return contentType.invoke(items[i]);
    }
}
