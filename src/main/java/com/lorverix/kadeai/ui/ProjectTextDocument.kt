/*
 * Holds a filename and its text content, compared by value.
 */
package com.lorverix.kadeai.ui

data class ProjectTextDocument(val name: String, val content: String)
