/*
 * One revision of a project file and when it was saved.
 */
package com.lorverix.kadeai.net

data class ProjectVersion(val revision: Int, val savedAt: String)
