package com.lorverix.kadeai.net

import org.json.JSONObject

/**
 * An attachment ready to send with the next message.
 */
data class ChatAttachment(
    val id: String,            // file_id
    val filepath: String,      // where it lives on the server
    val type: String,
    val width: Int?,
    val height: Int?,
    val displayName: String,
) {
    /** This attachment as a JSON object; width and height only when known. */
    fun payload(): JSONObject = JSONObject().apply {
        put("file_id", id)
        put("filepath", filepath)
        put("type", type)
        // Unknown sizes leave the width and height keys out entirely rather than sending a null
        // value.
        width?.let { put("width", it) }
        height?.let { put("height", it) }
    }
}
