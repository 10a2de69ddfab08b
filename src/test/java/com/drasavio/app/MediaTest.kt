/*
 * Robolectric tests of photo, voice and share flows through the app UI and the peer client, with
 * native graphics so bitmaps really encode and decode. `photo` writes real image files. Picker and
 * share results are delivered through Robolectric's activity shadows. `upload` posts bytes as the
 * peer to get attachment ids for messages the peer then sends. Assertions read the backend's
 * attachments and messages, the peer's received frames, the app's caches and MediaStore. The last
 * test checks the zoom gesture on its own on a plain Box.
 */
package com.drasavio.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drasavio.app.data.crypto.CryptoManager
import com.drasavio.app.data.remote.ImageCache
import com.drasavio.app.data.remote.MessageCache
import androidx.activity.compose.setContent
import com.drasavio.app.ui.chat.detectZoomAndPan
import java.io.File
import java.security.interfaces.ECPrivateKey
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Photos and the viewer, voice messages, sharing into the app. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest : AppTest() {

    /**
     * Writes a 200x150 single-colour JPEG into the app cache and returns its file URI, so pickers
     * and shares get readable content. The colour lets a decoded copy be checked by one pixel.
     */
    private fun photo(name: String, color: Int): Uri = Uri.fromFile(File(context.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    })

    /**
     * Uploads bytes as the peer in a multipart part named `file` and returns `attachment_id` from
     * the JSON answer. Bytes go as given, so any encryption is the caller's.
     */
    private fun upload(bytes: ByteArray): String {
        val part = MultipartBody.Part.createFormData("file", "f", bytes.toRequestBody("application/octet-stream".toMediaType()))
        val request = Request.Builder().url("${backend.url}api/attachments/upload?room_id=$roomId").header("Authorization", "Bearer ${boris.token}")
            .post(MultipartBody.Builder().setType(MultipartBody.FORM).addPart(part).build()).build()
        return OkHttpClient().newCall(request).execute().use { com.google.gson.JsonParser.parseString(it.body!!.string()).asJsonObject["attachment_id"].asString }
    }

    /**
     * Two picked files become two messages to the peer and two attachments. The viewer, opened on
     * the first photo, shows 1 / 2. A right swipe stays there and a left swipe moves to 2 / 2.
     * Saving adds one MediaStore image and a tap closes the viewer. Deleting the collage removes
     * both messages.
     */
    @Test fun pickedPhotosGoAsACollageAndOpenInTheViewerToSwipeToggleAndSave() {
        val scenario = openChatWithBoris()
        button("Фото").performClick()
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            // Both files go in one ClipData, as a multi-select picker returns them.
            val result = Intent().apply { clipData = ClipData.newRawUri("", photo("a.jpg", Color.RED)).apply { addItem(ClipData.Item(photo("b.jpg", Color.BLUE))) } }
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        }
        until { boris.received.count { it["action"].asString == "new_message" } == 2 }
        assertEquals(2, backend.attachments.size)
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Фотография")).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasContentDescription("Фотография"))[0].performClick()
        waitForText("1 / 2")
        // The viewer's photo is the last node with this description, after the chat's own
        // thumbnails.
        compose.onAllNodes(hasContentDescription("Фотография")).let { it[it.fetchSemanticsNodes().size - 1] }.performTouchInput { swipeRight() }
        waitForText("1 / 2")
        compose.onAllNodes(hasContentDescription("Фотография")).let { it[it.fetchSemanticsNodes().size - 1] }.performTouchInput { swipeLeft() }
        waitForText("2 / 2")
        text("Сохранить").performClick()
        context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { assertEquals(1, it.count) }
        compose.onAllNodes(hasContentDescription("Фотография")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitForGone("2 / 2")
        // Deleting the collage deletes each of its photos, for the peer too.
        longPress(compose.onAllNodes(hasContentDescription("Фотография"))[0])
        text("Удалить").performClick()
        // The menu entry and the dialog button share this text; the first match confirms.
        compose.onAllNodes(androidx.compose.ui.test.hasText("Удалить"))[0].performClick()
        until { backend.messages.isEmpty() && boris.received.count { it["action"].asString == "message_deleted" } == 2 }
    }

    /**
     * The peer derives a shared key from its own private key and the user's uploaded public key,
     * then encrypts a green JPEG with it. It sends only the attachment id with `is_encrypted`. The
     * app must decrypt the image and cache a bitmap that is still green.
     */
    @Test fun aPhotoInASecretChatIsUploadedEncryptedAndShownDecrypted() {
        openChatWithBoris(secret = true)
        val key = CryptoManager.deriveSharedKey(boris.keyPair.private as ECPrivateKey,
            com.drasavio.app.data.crypto.KeyManager(context).parsePublicKey(backend.user(1).publicKey!!), 1L).also { CryptoManager.clearCache() }
        val jpeg = context.contentResolver.openInputStream(photo("c.jpg", Color.GREEN))!!.readBytes()
        val id = upload(CryptoManager.encryptBytes(key, jpeg))
        boris.send("action" to "send_message", "room_id" to roomId, "body" to "", "attachment_id" to id, "is_encrypted" to true)
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Фотография")).fetchSemanticsNodes().size == 1 }
        until { ImageCache.get(id) != null }
        // (100, 75) is the centre of the 200x150 image. JPEG loss shifts colours a little, so
        // green above 200 and red below 60 are enough.
        val pixel = ImageCache.get(id)!!.getPixel(100, 75)
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60)
    }

    /**
     * RECORD_AUDIO is granted first so the record button starts a recording. The sent attachment
     * must be the 2048-byte file written below, and its message body starts with `voice:`. The
     * peer then sends a 4096-byte attachment with body `voice:3`, which must show as 0:03. It
     * plays once its audio is cached.
     */
    @Test fun aRecordedVoiceMessageIsSentWithItsDurationAndAReceivedOnePlays() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChatWithBoris()
        val from = System.currentTimeMillis()
        button("Голосовое").performClick()
        waitForText("🎤 Запись...")
        // The microphone's part: the recording file that MediaRecorder would have written.
        (from..System.currentTimeMillis()).forEach { File(context.cacheDir, "voice_$it.m4a").writeBytes(ByteArray(2048) { 7 }) }
        text("Отправить").performClick()
        until { boris.find("new_message") { it["body"].asString.startsWith("voice:") } != null }
        // `single()` also fails unless exactly one attachment exists after the voice send.
        assertEquals(2048, backend.attachments.values.single().bytes.size)

        val id = upload(ByteArray(4096) { 3 })
        // The speaker's part: a player that knows these files.
        backend.attachments.keys.forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(context.cacheDir, "play_$it.m4a").absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        }
        boris.send("action" to "send_message", "room_id" to roomId, "body" to "voice:3", "attachment_id" to id)
        waitForText("0:03")
        until { com.drasavio.app.data.remote.AudioCache.get(id) != null }
        // The last play button belongs to the newly received message.
        compose.onAllNodes(androidx.compose.ui.test.hasText("▶ Голосовое")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitForText("⏸ Стоп")
    }

    /** Anna, logged in, shares into the app and picks her chat with Boris. */
    private fun shareToBoris(share: Intent) {
        // The peer logs in and creates the direct room with user 1 before the app starts, so the
        // picker has a chat to list.
        boris = PeerClient(backend, "boris@tevi.test", "boris-pass")
        boris.call("POST", "api/rooms/direct?user_id=1")
        agreed()
        launch()
        loginAs("anna@tevi.test", "anna-pass")
        // The share is a second start of MainActivity with ACTION_SEND, made after the normal
        // login.
        launch(share.setClass(context, MainActivity::class.java).setAction(Intent.ACTION_SEND))
        waitForText("Отправить в чат")
        // The stored session has let the user in behind the picker before a chat is picked.
        waitForText("Чаты")
        // The chat name also appears in the list behind the picker, so matches are limited to
        // nodes inside a dialog.
        val inPicker = androidx.compose.ui.test.hasText("Борис") and androidx.compose.ui.test.hasAnyAncestor(androidx.compose.ui.test.isDialog())
        compose.waitUntil(10_000) { compose.onAllNodes(inPicker).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(inPicker).performClick()
        waitForGone("Отправить в чат")
    }

    @Test fun sharedTextPicksAChatAndArrivesInItsInputUnchanged() {
        // `+`, `%`, `&` and `=` must reach the input exactly as shared, neither encoded nor
        // escaped.
        shareToBoris(Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Смотри: 2+2=4, скидка 50% & a=b"))
        waitForText("Смотри: 2+2=4, скидка 50% & a=b")
        button("Отправить").performClick()
        until { backend.messages.any { it.body == "Смотри: 2+2=4, скидка 50% & a=b" } }
    }

    @Test fun aSharedImageWithAnEscapedUriIsSentToThePickedChat() {
        // The file name has a space and a percent sign, so the share URI carries escaped
        // characters that the app must decode to open the file.
        shareToBoris(Intent().setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo("50% off.jpg", Color.RED)))
        text("Отправить фото").performClick()
        until { backend.attachments.size == 1 && backend.messages.size == 1 }
    }

    /**
     * A spread from 20 px apart to 280 px apart asks for 14x, which is clamped to 5. A pinch from
     * 280 px apart to 0 drives the scale to the lower bound 1. The pan offsets must be 0
     * afterwards.
     */
    @Test fun zoomIsClampedBetweenOneAndFiveTimes() {
        val scale = mutableFloatStateOf(1f)
        val x = mutableFloatStateOf(0f)
        val y = mutableFloatStateOf(0f)
        agreed()
        launch().onActivity {
            // The Box replaces the app's content, so only `detectZoomAndPan` handles the gesture,
            // writing into the three states.
            it.setContent { Box(Modifier.size(300.dp).testTag("photo").pointerInput(Unit) { detectZoomAndPan(scale, x, y) }) }
        }
        compose.onNodeWithTag("photo").performTouchInput { pinch(center - Offset(10f, 0f), center - Offset(140f, 0f), center + Offset(10f, 0f), center + Offset(140f, 0f)) }
        assertEquals(5f, scale.floatValue)
        compose.onNodeWithTag("photo").performTouchInput { pinch(center - Offset(140f, 0f), center, center + Offset(140f, 0f), center) }
        assertEquals(1f, scale.floatValue)
        assertTrue(x.floatValue == 0f && y.floatValue == 0f)
    }
}
