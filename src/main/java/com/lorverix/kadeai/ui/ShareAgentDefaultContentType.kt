package com.lorverix.kadeai.ui

// Content type used for the "Share with…" rows when none is given.
private val ShareAgentDefaultContentType: (Any?) -> Any? = { null }
