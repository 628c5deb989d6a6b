package com.lorverix.kadeai.net

/** One change to a memory in the week ledger: which key, what was done, a note and when. */
data class LedgerChange(val key: String, val action: String, val note: String?, val createdAt: String?)
