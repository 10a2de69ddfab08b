/*
 * Robolectric tests of the profile screen, reached through `openProfile`, which agrees, launches,
 * logs in as user 1 and waits for the profile. Storage usage is checked against the server's
 * attachments. Saving name and nickname is checked, including a refused nickname. The avatar is
 * built from a picked EXIF-rotated photo and decoded with ImageIO. The release notes, update offer
 * and back navigation are checked last.
 */
package com.drasavio.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ActivityScenario
import backend.Backend
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The profile, avatar, what's new and the update offer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest : AppTest() {
    private fun openProfile(): ActivityScenario<MainActivity> {
        agreed()
        val scenario = launch()
        loginAs("anna@tevi.test", "anna-pass")
        button("Профиль").performClick()
        waitForText("anna@tevi.test")
        return scenario
    }

    @Test fun theProfileShowsTheUserAndStorageAndSavesNameAndNickname() {
        // A 3 × 1024 × 1024-byte attachment on the server must show as 3.0 МБ used of 50.
        backend.attachments["a"] = Backend.Attachment(1, 1, ByteArray(3 * 1024 * 1024))
        openProfile()
        text("@anna").assertExists()
        waitForText("Хранилище: 3.0 МБ из 50 МБ")
        text("Имя").performTextReplacement("Анна К.")
        // This nickname already belongs to user 2, so the first save must fail and leave the
        // fields editable.
        text("Никнейм").performTextReplacement("boris")
        text("Сохранить").performScrollTo().performClick()
        waitForText("Не удалось сохранить")
        text("Никнейм").performTextReplacement("anna_k")
        text("Сохранить").performScrollTo().performClick()
        waitForText("Сохранено")
        assertEquals("Анна К.", backend.user(1).name)
        assertEquals("anna_k", backend.user(1).nickname)
    }

    /**
     * A 1024x768 image marked rotated 90 degrees must come out upright at 768x1024. Scaled so its
     * longer side is 512, it becomes 384x512.
     */
    @Test fun aPickedRotatedPhotoBecomesAnUprightAvatarOfAtMost512() {
        val file = File(context.cacheDir, "pick.jpg")
        file.outputStream().use { Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        val scenario = openProfile()
        text("Сменить фото").performClick()
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            // The avatar picker must use ACTION_GET_CONTENT; its result carries the file URI as
            // data.
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        until { backend.user(1).avatar != null }
        val avatar = ImageIO.read(backend.user(1).avatar!!.inputStream())
        assertEquals(384 to 512, avatar.width to avatar.height)
    }

    @Test fun whatsNewAndTheUpdateOfferAndBack() {
        // The server reports a newer version, so the update offer follows the release notes.
        // Download leads to an install step, and back returns to the chat list.
        backend.version = "2.2.0"
        openProfile()
        text("Что нового").performScrollTo().performClick()
        waitForText("v2.1.0")
        text("OK").performClick()
        waitForText("Доступна версия 2.2.0")
        text("Скачать обновление").performScrollTo().performClick()
        waitForText("Установить")
        button("Назад").performClick()
        waitForText("Чаты")
    }
}
