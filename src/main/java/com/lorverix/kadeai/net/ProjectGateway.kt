package com.lorverix.kadeai.net

/**
 * The projects operations, kept behind an interface so the implementation
 * can be swapped out.
 */
interface ProjectGateway {
    /**
     * Pass ProjectPage.next as cursor to fetch the following page.
     */
    suspend fun list(search: String, cursor: String?): ProjectPage
    suspend fun create(name: String, description: String): Project
    suspend fun context(id: String): ProjectContext
    /**
     * Each edit returns the updated context, whose revision feeds the next edit.
     */
    suspend fun instructions(id: String, text: String, revision: Int): ProjectContext
    /**
     * A null fileId adds a new file.
     */
    suspend fun file(id: String, fileId: String?, name: String, kind: String, content: String, revision: Int): ProjectContext
    suspend fun version(id: String, fileId: String, revision: Int): String
}
