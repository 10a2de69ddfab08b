/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions, which ApiClient turns into
 * an implementation rooted at its BASE_URL. Each relative path resolves under that URL, and
 * request and response bodies go through Gson. Every call except getVersion, login and activate
 * takes the Authorization header value as a plain string parameter and sends it unchanged.
 * Functions with no declared return type discard the response body, and a non-2xx status makes any
 * call throw instead of returning.
 */
package com.drasavio.app.data.remote

import com.drasavio.app.data.push.PushTokenRequest
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

// ---------------------------------------------------------------------------
// Retrofit API interface
// ---------------------------------------------------------------------------

interface ApiService {

    // ---- Auth ---------------------------------------------------------------

    @GET("api/version")
    suspend fun getVersion(): VersionResponse

    /**
     * Sends no Authorization header and returns the same AuthResponse shape as activate.
     */
    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): AuthResponse

    /**
     * Needs the caller's token; the invite details travel in the JSON body.
     */
    @POST("api/invite")
    suspend fun invite(
        @Header("Authorization") token: String,
        @Body body: InviteRequest
    ): InviteResponse

    /**
     * Completes sign-up without a token, so it can be called before any login.
     */
    @POST("api/activate")
    suspend fun activate(@Body request: ActivateRequest): AuthResponse

    // ---- User ---------------------------------------------------------------

    @GET("api/me")
    suspend fun getMe(@Header("Authorization") token: String): MeResponse

    /**
     * Retrofit URL-encodes the search text into the q parameter.
     */
    @GET("api/search")
    suspend fun searchUsers(
        @Header("Authorization") token: String,
        @Query("q") query: String
    ): SearchResponse

    /**
     * Returns nothing, so success is known only by the call not throwing.
     */
    @POST("api/profile")
    suspend fun updateProfile(
        @Header("Authorization") token: String,
        @Body body: UpdateProfileRequest
    )

    // ---- Rooms -------------------------------------------------

    @GET("api/rooms")
    suspend fun getRooms(@Header("Authorization") token: String): RoomsResponse

    /**
     * A POST with no body: the peer is named only by the user_id query parameter.
     */
    @POST("api/rooms/direct")
    suspend fun createDirectRoom(
        @Header("Authorization") token: String,
        @Query("user_id") userId: Long
    ): RoomResponse

    /**
     * DELETE keyed by room_id in the query string, with no request body.
     */
    @DELETE("api/rooms")
    suspend fun deleteRoom(
        @Header("Authorization") token: String,
        @Query("room_id") roomId: Long
    )

    // ---- Messages -----------------------------------------------------------

    @DELETE("api/messages")
    suspend fun deleteMessage(
        @Header("Authorization") token: String,
        @Query("id") messageId: Long
    )

    /**
     * The message id and new content travel together in the EditMessageRequest body.
     */
    @POST("api/messages/edit")
    suspend fun editMessage(
        @Header("Authorization") token: String,
        @Body request: EditMessageRequest
    )

    // ---- Key Exchange -------------------------------------------------------

    @POST("api/keys")
    suspend fun uploadPublicKey(
        @Header("Authorization") token: String,
        @Body body: UploadKeyRequest
    )

    /**
     * Fetches another user's public key by user_id, the counterpart of uploadPublicKey on the same
     * path.
     */
    @GET("api/keys")
    suspend fun getPublicKey(
        @Header("Authorization") token: String,
        @Query("user_id") userId: Long
    ): PublicKeyResponse

    // ---- Secret Rooms -------------------------------------------

    @POST("api/rooms/secret")
    suspend fun createSecretRoom(
        @Header("Authorization") token: String,
        @Query("user_id") userId: Long
    ): RoomResponse

    /**
     * The muted flag is sent as the text true or false, so one endpoint both mutes and unmutes.
     */
    @POST("api/rooms/mute")
    suspend fun muteRoom(
        @Header("Authorization") token: String,
        @Query("room_id") roomId: Long,
        @Query("muted") muted: Boolean
    )

    /**
     * Retrofit drops a null query parameter, so before is sent only when set. The page size
     * defaults to 30.
     */
    @GET("api/rooms/messages")
    suspend fun getRoomMessages(
        @Header("Authorization") token: String,
        @Query("room_id") roomId: Long,
        @Query("limit") limit: Int = 30,
        @Query("before") before: Long? = null
    ): MessagesResponse

    // ---- Invitations --------------------------------------------------------

    @GET("api/invites")
    suspend fun getInvites(
        @Header("Authorization") token: String
    ): InvitesResponse

    /**
     * Revokes by the invited user's id rather than by an invite id.
     */
    @DELETE("api/invites")
    suspend fun revokeInvite(
        @Header("Authorization") token: String,
        @Query("user_id") userId: Long
    )

    @GET("api/storage")
    suspend fun getStorage(@Header("Authorization") token: String): StorageResponse

    @POST("api/avatar/upload")
    @Multipart
    suspend fun uploadAvatar(
        @Header("Authorization") token: String,
        @Part avatar: MultipartBody.Part
    )

    // ---- Attachment Upload --------------------------------------------------

    @Multipart
    @POST("api/attachments/upload")
    suspend fun uploadAttachment(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
        @Query("room_id") roomId: Long
    ): AttachmentResponse

    /**
     * Shares its path with getAnnouncement and differs only by POST, with the announcement id in
     * the query.
     */
    @POST("api/announcements")
    suspend fun markAnnouncementRead(
        @Header("Authorization") token: String,
        @Query("id") id: Long
    )

    /**
     * Gson serializes the map as a flat JSON object of string keys to string values. The target
     * room is given in the query.
     */
    @POST("api/rooms/convert-to-secret")
    suspend fun convertToSecret(
        @Header("Authorization") token: String,
        @Query("room_id") roomId: Long,
        @Body messages: Map<String, String>
    )

    /**
     * Its body type comes from the push package, unlike the other request bodies here.
     */
    @POST("api/push-token")
    suspend fun registerPushToken(
        @Header("Authorization") token: String,
        @Body body: PushTokenRequest
    )

    /**
     * Only room_id is sent. Unlike convertToSecret, no message content goes in the body.
     */
    @POST("api/rooms/encrypt")
    suspend fun encryptRoom(
        @Header("Authorization") token: String,
        @Query("room_id") roomId: Long
    )

    /**
     * Callers must handle a null announcement in the response.
     */
    @GET("api/announcements")
    suspend fun getAnnouncement(
        @Header("Authorization") token: String
    ): AnnouncementResponse

    @GET("api/turn")
    suspend fun getTurnCredentials(@Header("Authorization") token: String): TurnResponse
}
