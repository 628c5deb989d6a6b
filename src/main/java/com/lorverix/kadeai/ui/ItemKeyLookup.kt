package com.lorverix.kadeai.ui

import kotlin.jvm.internal.Lambda

/** Looks up the list key for the item at an index. */
class ItemKeyLookup(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
    Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        // An index outside items throws; returned keys must be unique.
        return key.invoke(items[i]);
    }
}
