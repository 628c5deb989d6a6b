package com.lorverix.kadeai.ui

// Maps a row index to the key of the item at that index.
private fun <T> DiaryItemKey(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(items[index]) }
