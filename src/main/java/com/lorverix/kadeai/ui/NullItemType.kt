package com.lorverix.kadeai.ui

/** Default content type for list items: none. */
object NullItemType : (Any?) -> Nothing? {

    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
