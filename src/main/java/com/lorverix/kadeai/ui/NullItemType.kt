package com.lorverix.kadeai.ui

import kotlin.jvm.internal.Lambda

/** Default content type for list items: none. */
object NullItemType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {

    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
