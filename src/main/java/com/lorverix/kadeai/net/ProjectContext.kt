package com.lorverix.kadeai.net

/** One project's context: instructions, files and a revision for concurrent edits. */
data class ProjectContext(val id: String, val revision: Int, val instructions: String, val files: List<ProjectFile>)
