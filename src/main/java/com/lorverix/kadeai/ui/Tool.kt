/*
 * Bundles four strings into one immutable value; being a data class, two instances with equal
 * fields compare and hash equal.
 */
package com.lorverix.kadeai.ui

data class Tool(val title: String, val path: String, val blurb: String, val section: String)
