package com.lorverix.kadeai.net

/** A project list item. */
data class Project(val id: String, val name: String, val description: String)
