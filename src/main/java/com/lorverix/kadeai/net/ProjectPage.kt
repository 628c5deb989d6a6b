package com.lorverix.kadeai.net

/** One page of projects, with the cursor for the next page. */
data class ProjectPage(val projects: List<Project>, val next: String?)
