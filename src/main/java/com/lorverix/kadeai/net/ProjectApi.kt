/*
 * Turns each project operation into one platform request, and its JSON reply into model objects.
 * Every method builds its request with KadeClient.builder and runs it through Api.run. Any status
 * other than 200 becomes an ApiException carrying that status; otherwise the body is parsed.
 * Writes to instructions and files return the whole refreshed ProjectContext, parsed by
 * projectContext.
 */
package com.lorverix.kadeai.net

import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** The projects operations over the platform API, sent with the signed-in session through Api.run. */
class ProjectApi : ProjectGateway {

    /**
     * Form-encodes path and query parts in UTF-8, so a search of "a b" becomes "a+b" and a slash
     * inside an id becomes "%2F" instead of a new path segment.
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun json(body: JSONObject): RequestBody = body.toString().toRequestBody("application/json".toMediaType())

    override suspend fun list(search: String, cursor: String?): ProjectPage {
        // An empty search is still sent as "search="; the cursor parameter is added only when a
        // cursor is given.
        val path = "api/projects?search=${enc(search)}" + (cursor?.let { "&cursor=${enc(it)}" } ?: "")
        val (code, body) = Api.run(KadeClient.builder(path).build())
        if (code != 200) throw ApiException("Couldn't load projects ($code).", code)
        val j = JSONObject(body)
        // A reply without a "projects" array yields an empty page rather than an error.
        val arr = j.optJSONArray("projects") ?: JSONArray()
        val list = (0 until arr.length()).map { project(arr.getJSONObject(it)) }
        // A missing "nextCursor" means there are no more pages.
        return ProjectPage(list, j.optString("nextCursor", null))
    }

    override suspend fun create(name: String, description: String): Project {
        val req = KadeClient.builder("api/projects")
            .post(json(JSONObject().put("name", name).put("description", description))).build()
        val (code, body) = Api.run(req)
        if (code != 200) throw ApiException("Couldn't create the project ($code).", code)
        return project(JSONObject(body))
    }

    override suspend fun context(id: String): ProjectContext {
        val (code, body) = Api.run(KadeClient.builder("api/projects/${enc(id)}").build())
        if (code != 200) throw ApiException("Couldn't load the project ($code).", code)
        return projectContext(JSONObject(body))
    }

    override suspend fun instructions(id: String, text: String, revision: Int): ProjectContext {
        val req = KadeClient.builder("api/projects/${enc(id)}/instructions")
            .put(json(JSONObject().put("text", text).put("revision", revision))).build()
        val (code, body) = Api.run(req)
        if (code != 200) throw ApiException("Couldn't save the instructions ($code).", code)
        return projectContext(JSONObject(body))
    }

    override suspend fun file(id: String, fileId: String?, name: String, kind: String, content: String, revision: Int): ProjectContext {
        val body = json(JSONObject().put("name", name).put("kind", kind).put("content", content).put("revision", revision))
        // With no fileId a new file is created with POST; an existing one is replaced with PUT to
        // its own path. Both send the same JSON body.
        val req = if (fileId == null) KadeClient.builder("api/projects/${enc(id)}/files").post(body).build()
        else KadeClient.builder("api/projects/${enc(id)}/files/${enc(fileId)}").put(body).build()
        val (code, text) = Api.run(req)
        if (code != 200) throw ApiException("Couldn't save the file ($code).", code)
        return projectContext(JSONObject(text))
    }

    override suspend fun version(id: String, fileId: String, revision: Int): String {
        val (code, body) = Api.run(KadeClient.builder("api/projects/${enc(id)}/files/${enc(fileId)}/versions/$revision").build())
        if (code != 200) throw ApiException("Couldn't open that version ($code).", code)
        // getString throws a JSONException when the reply has no "content".
        return JSONObject(body).getString("content")
    }

    /**
     * Only the id is required; a missing name or description becomes an empty string.
     */
    private fun project(j: JSONObject) = Project(j.getString("id"), j.optString("name"), j.optString("description"))

    private fun projectContext(j: JSONObject): ProjectContext {
        val files = j.optJSONArray("files") ?: JSONArray()
        // The id and revision are required and throw when missing. Instructions, file fields and
        // saved times fall back to empty strings, and a missing file revision falls back to 0.
        return ProjectContext(j.getString("id"), j.getInt("revision"), j.optString("instructions"), (0 until files.length()).map { i ->
            val f = files.getJSONObject(i)
            val versions = f.optJSONArray("versions") ?: JSONArray()
            ProjectFile(
                f.getString("id"), f.optString("name"), f.optString("kind"), f.optString("content"), f.optInt("revision"),
                (0 until versions.length()).map { k -> versions.getJSONObject(k).let { ProjectVersion(it.getInt("revision"), it.optString("savedAt")) } },
            )
        })
    }
}
