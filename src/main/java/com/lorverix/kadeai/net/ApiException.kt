package com.lorverix.kadeai.net

/** A server call that failed: a message fit to show, and the HTTP status code (0 when none). */
class ApiException(message: String, val code: Int = 0) : Exception(message)
