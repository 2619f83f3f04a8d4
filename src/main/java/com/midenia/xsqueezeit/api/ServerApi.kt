/*
 * Retrofit interface for three JSON-RPC calls, each posting to jsonrpc.js on a host and port
 * chosen per call. Each method sends a body of the same model type it expects back. Every call is
 * a suspend function returning the raw Response, so callers check the HTTP status themselves.
 */
package com.midenia.xsqueezeit.api

import com.midenia.xsqueezeit.models.PlaylistInfoResponse
import com.midenia.xsqueezeit.models.ServerResponse
import com.midenia.xsqueezeit.models.ServersDetailsResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface ServerApi {
    /**
     * The absolute URL in the annotation overrides any Retrofit base URL, and host and port fill
     * its placeholders. A null credentials value leaves the Authorization header out.
     */
    @Headers("Content-Type: application/json")
    @POST("http://{serverHost}:{serverPort}/jsonrpc.js")
    suspend fun sendPlaylistCommand(
        @Body serverResponse: ServerResponse,
        @Path("serverHost") serverHost: String,
        @Path("serverPort") serverPort: String,
        @Header("Authorization") credentials: String?
    ): Response<ServerResponse>

    /**
     * Same endpoint and headers as sendPlaylistCommand, but the body and reply use the
     * server-details model.
     */
    @Headers("Content-Type: application/json")
    @POST("http://{serverHost}:{serverPort}/jsonrpc.js")
    suspend fun sendServerDetailsCommand(
        @Body serverResponse: ServersDetailsResponse,
        @Path("serverHost") serverHost: String,
        @Path("serverPort") serverPort: String,
        @Header("Authorization") credentials: String?
    ): Response<ServersDetailsResponse>

    /**
     * Same endpoint again, with the playlist-status model as body and reply.
     */
    @Headers("Content-Type: application/json")
    @POST("http://{serverHost}:{serverPort}/jsonrpc.js")
    suspend fun sendPlaylistStatusCommand(
        @Body serverResponse: PlaylistInfoResponse,
        @Path("serverHost") serverHost: String,
        @Path("serverPort") serverPort: String,
        @Header("Authorization") credentials: String?
    ): Response<PlaylistInfoResponse>
}
