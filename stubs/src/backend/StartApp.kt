// The README's start example: the backend stand-in seeded and started on this machine, MainActivity
// launched under Robolectric (the app's host here), what its first screen shows printed as text,
// and a PNG screenshot of each window saved to target/start-*.png (the text also to target/start.txt). Run: see README.md.
package backend

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drasavio.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private val out = StringBuilder()
    private fun println(line: String) { out.appendLine(line); kotlin.io.println(line) }

    @Test fun start() {
        val backend = Backend().start()
        println("Backend stand-in: ${backend.url}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodes(isRoot()).fetchSemanticsNodes().size > 1 }
            val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true)
            roots.fetchSemanticsNodes().forEachIndexed { i, root ->
                println("=== window ${i + 1} ===")
                printTexts(root)
                var bitmap: Bitmap? = null
                scenario.onActivity { activity ->
                    val view = (if (i == 0) activity.window else ShadowDialog.getLatestDialog().window!!).decorView
                    bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
                }
                val file = File("target/start-${i + 1}.png")
                file.outputStream().use { out -> bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, out) }
                println("screenshot: ${file.absolutePath}")
            }
        }
        backend.shutdown()
        File("target/start.txt").writeText(out.toString())
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") }
            ?: node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }
            ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.map { "($it)" } ?: emptyList()
        texts.filter { it.isNotBlank() }.forEach { println(it) }
        node.children.forEach { printTexts(it) }
    }
}
