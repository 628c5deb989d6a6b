package com.lorverix.kadeai.ui

// Content type used for the diary rows when none is given.
private val DiaryDefaultContentType: (Any?) -> Any? = { null }
