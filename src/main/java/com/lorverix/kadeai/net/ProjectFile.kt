/*
 * A project file's content and revision, plus its saved version history.
 */
package com.lorverix.kadeai.net

data class ProjectFile(val id: String, val name: String, val kind: String, val content: String, val revision: Int, val versions: List<ProjectVersion>)
