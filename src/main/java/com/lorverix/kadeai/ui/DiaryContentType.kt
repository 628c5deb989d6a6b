package com.lorverix.kadeai.ui

// Maps a row index to the content type of the item at that index.
private fun <T> DiaryContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
