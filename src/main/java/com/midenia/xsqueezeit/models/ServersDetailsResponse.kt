/*
 * Request envelope; the short constructor fixes method "slim.request" and id 1, leaving result
 * null unless given.
 */
package com.midenia.xsqueezeit.models

data class ServersDetailsResponse(
    val method: String,
    val id: Int,
    var params: List<Any>,
    var result: ServerResult?
) {
    constructor(params: List<Any>, result: ServerResult? = null) : this(
        method = "slim.request",
        id = 1,
        params = params,
        result = result
    )
}
