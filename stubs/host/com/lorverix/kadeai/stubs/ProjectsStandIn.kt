// Stand-in for the platform server's projects endpoints (api/projects/...), the ones that
// net/ProjectApi calls. The platform dispatcher checks the session first and hands the request on
// with its account. Projects are kept per account in memory: revisions, files with their saved
// versions, search, and paging by cursor (StandIns.pageSize, else 10 a page). Each account starts with two projects,
// one holding an empty working document that has no saved version yet. Null means the path is not a projects path.
package com.lorverix.kadeai.stubs

import java.time.Instant
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object ProjectsStandIn {
    private class Version(val content: String, val savedAt: String)
    private class File(val id: String, var name: String, var kind: String, val versions: MutableList<Version>)
    private class Project(val id: String, val name: String, val description: String) {
        var revision = 0
        var instructions = ""
        val files = mutableListOf<File>()
    }

    private val accounts = mutableMapOf<String, MutableList<Project>>()
    private var lastId = 0

    @Synchronized
    fun reset() { accounts.clear(); lastId = 0 }

    @Synchronized
    fun handle(request: RecordedRequest, account: String): MockResponse? {
        val url = request.requestUrl ?: return null
        val path = url.pathSegments
        if (path.size < 2 || path[0] != "api" || path[1] != "projects") return null
        val projects = accounts.getOrPut(account) {
            mutableListOf(Project("p${++lastId}", "Garden plan", "Beds, seeds and watering.").apply {
                files += File("f${++lastId}", "plan.md", "document", mutableListOf())
            }, Project("p${++lastId}", "Reading list", "Books to read this year."))
        }
        val text = request.body.readUtf8()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val method = request.method
        if (path.size == 2) return when (method) {
            "GET" -> {
                val search = url.queryParameter("search").orEmpty()
                val found = projects.filter { it.name.contains(search, true) || it.description.contains(search, true) }
                val from = url.queryParameter("cursor")?.toIntOrNull() ?: 0
                val size = StandIns.pageSize ?: 10
                val page = found.drop(from).take(size)
                val j = JSONObject().put("projects", JSONArray(page.map(::summary)))
                if (from + size < found.size) j.put("nextCursor", (from + size).toString())
                ok(j)
            }
            "POST" -> {
                val name = body.optString("name")
                if (name.isBlank()) return error(422, "A project needs a name.")
                val project = Project("p${++lastId}", name, body.optString("description"))
                projects.add(0, project)
                ok(summary(project))
            }
            else -> error(405, "Method not allowed.")
        }
        val project = projects.firstOrNull { it.id == path[2] } ?: return error(404, "No such project.")
        val rest = path.drop(3)
        if (method == "GET" && rest.isEmpty()) return ok(context(project))
        val file = if (rest.size >= 2 && rest[0] == "files") project.files.firstOrNull { it.id == rest[1] } ?: return error(404, "No such file.") else null
        if (method == "GET" && file != null && rest.size == 4 && rest[2] == "versions") {
            val version = rest[3].toIntOrNull()?.let { file.versions.getOrNull(it - 1) } ?: return error(404, "No such version.")
            return ok(JSONObject().put("content", version.content))
        }
        val edit = (method == "PUT" && rest == listOf("instructions")) || (method == "POST" && rest == listOf("files")) ||
            (method == "PUT" && file != null && rest.size == 2)
        if (!edit) return error(404, "No such projects path.")
        // Every edit names the revision it started from; any other revision is a conflict.
        if (body.optInt("revision", -1) != project.revision) return error(409, "The project changed since you opened it.")
        if (rest == listOf("instructions")) project.instructions = body.optString("text")
        else {
            val name = body.optString("name")
            if (name.isBlank()) return error(422, "A file needs a name.")
            val target = file ?: File("f${++lastId}", name, "", mutableListOf()).also { project.files.add(it) }
            target.name = name; target.kind = body.optString("kind", "document")
            target.versions.add(Version(body.optString("content"), Instant.now().toString()))
        }
        project.revision++
        return ok(context(project))
    }

    private fun summary(p: Project) = JSONObject().put("id", p.id).put("name", p.name).put("description", p.description)

    private fun context(p: Project) = JSONObject().put("id", p.id).put("revision", p.revision).put("instructions", p.instructions)
        .put("files", JSONArray(p.files.map { f ->
            JSONObject().put("id", f.id).put("name", f.name).put("kind", f.kind).put("content", f.versions.lastOrNull()?.content.orEmpty())
                .put("revision", f.versions.size)
                .put("versions", JSONArray(f.versions.mapIndexed { i, v -> JSONObject().put("revision", i + 1).put("savedAt", v.savedAt) }))
        }))

    private fun ok(j: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(j.toString())

    private fun error(code: Int, message: String) = ok(JSONObject().put("error", message)).setResponseCode(code)
}
