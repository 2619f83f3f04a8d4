/*
 * Pairs a slim.request call's params with its optional PlaylistInfo result. The short constructor
 * fixes the id at 1.
 */
package com.midenia.xsqueezeit.models

data class PlaylistInfoResponse(val method: String, val id: Int, var params: List<Any>, val result: PlaylistInfo?)
{
    constructor(params: List<Any>, playlistInfo: PlaylistInfo? = null) :
            this("slim.request", 1, params, playlistInfo)
}
