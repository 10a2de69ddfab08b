/*
 * Turns a chat message's plain text into styled, tappable Compose text. Regex matches for backtick
 * code, http(s) links, bare domains and @mentions become segments, each tagged with a string
 * annotation, and the text between segments is copied as is. A bare domain is linked only after
 * LinkPreviewFetcher reports it verified. Unknown domains are checked in a LaunchedEffect, and a
 * counter state is then bumped so the text is rebuilt. On a tap, the annotation under the offset
 * decides whether to open a link, copy code to the clipboard or pass the mention name to the
 * caller.
 */
package com.drasavio.app.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.drasavio.app.data.remote.LinkPreviewFetcher

private val urlPattern = Regex("""https?://[^\s<>"{}|\\^`\[\]]+""")
/**
 * The lookbehind rejects a match that starts right after a slash, @, word character or dot, so
 * hosts inside URLs, emails and longer names are not picked up again. The last label must be two
 * or more letters, and an optional path is kept, e.g. "example.com/x" matches whole.
 */
private val domainPattern = Regex("""(?<![/@\w.])([a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?(\.[a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?)*\.[a-zA-Z]{2,}(/[^\s<>"{}|\\^`\[\]]*)?)""")
private val codePattern = Regex("""`([^`]+)`""")
private val mentionPattern = Regex("""@([a-zA-Z][a-zA-Z0-9_]+)""")

/** Renders URLs, verified domains and @mentions as clickable, inline `code` with copy on tap. */
@Composable
fun FormattedMessageText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    onMentionClick: ((String) -> Unit)? = null
) {
    val context = LocalContext.current
    // Text drawn in onPrimary is taken to sit on the sender's own bubble, which gets a light link
    // color instead of the darker blue.
    val isOwnBubble = color == MaterialTheme.colorScheme.onPrimary
    val linkColor = if (isOwnBubble) Color(0xFFBBDEFB) else Color(0xFF1976D2)

    // Trigger recomposition when domain check completes
    val domainCheckVersion = remember { mutableIntStateOf(0) }

    // Find unverified domains and check them asynchronously
    val pendingDomains = remember(text) {
        // Keyed on text, so this recomputes only when the message changes. A domain is pending
        // when no URL match encloses it and the fetcher has neither a verified nor a failed result
        // for its https form.
        domainPattern.findAll(text).mapNotNull { m ->
            val d = m.groupValues[1]
            val url = "https://$d"
            val coveredByUrl = urlPattern.findAll(text).any { um ->
                m.range.first >= um.range.first && m.range.last <= um.range.last
            }
            if (coveredByUrl) null
            else if (LinkPreviewFetcher.isVerifiedDomain(url)) null
            else if (LinkPreviewFetcher.isFailedDomain(url)) null
            else url
        }.toList()
    }

    // Restarts when the pending list changes. Checks run one after another, and the counter is
    // bumped only if something was checked, so an empty list causes no extra recomposition.
    LaunchedEffect(pendingDomains) {
        for (domain in pendingDomains) {
            LinkPreviewFetcher.checkDomain(domain)
        }
        if (pendingDomains.isNotEmpty()) {
            domainCheckVersion.intValue++
        }
    }
    // Read version to trigger recomposition when domain check completes
    domainCheckVersion.intValue

    // Rebuilt on every recomposition, so domains verified since the last pass are picked up.
    val annotated = buildAnnotatedString {
        // start is inclusive and end exclusive, as substring expects; type selects style and
        // annotation tag; value holds the text without delimiters.
        data class Segment(val start: Int, val end: Int, val type: String, val value: String)
        val segments = mutableListOf<Segment>()

        // Collect code spans first
        codePattern.findAll(text).forEach { m ->
            segments.add(Segment(m.range.first, m.range.last + 1, "code", m.groupValues[1]))
        }
        // Collect URLs (skip those inside code spans)
        urlPattern.findAll(text).forEach { m ->
            val insideCode = segments.any { it.type == "code" && m.range.first >= it.start && m.range.last < it.end }
            // A URL is dropped only when it lies wholly inside a code span, so a link written
            // between backticks stays code.
            if (!insideCode) segments.add(Segment(m.range.first, m.range.last + 1, "url", m.value))
        }
        // Collect verified domains (skip if overlapping a URL or code span)
        domainPattern.findAll(text).forEach { m ->
            val domain = m.groupValues[1]
            val url = "https://$domain"
            if (LinkPreviewFetcher.isVerifiedDomain(url)) {
                // The three tests catch a domain that starts inside a segment, ends inside one, or
                // encloses a segment's start.
                val overlaps = segments.any { s ->
                    (m.range.first >= s.start && m.range.first < s.end) ||
                    (m.range.last >= s.start && m.range.last < s.end) ||
                    (s.start >= m.range.first && s.start <= m.range.last)
                }
                if (!overlaps) {
                    segments.add(Segment(m.range.first, m.range.last + 1, "domain", domain))
                }
            }
        }
        // Collect @mentions
        mentionPattern.findAll(text).forEach { m ->
            val overlaps = segments.any { s ->
                (m.range.first >= s.start && m.range.first < s.end) ||
                (m.range.last >= s.start && m.range.last < s.end)
            }
            if (!overlaps) segments.add(Segment(m.range.first, m.range.last + 1, "mention", m.groupValues[1]))
        }

        // Matches were collected kind by kind, so they must be sorted by start before the cursor
        // walk below writes the text left to right.
        segments.sortBy { it.start }

        // cursor is the first source index not yet written. For "a `x` b" the code segment spans 2
        // to 5, so "a " is appended first and " b" last.
        var cursor = 0
        for (seg in segments) {
            if (seg.start > cursor) {
                append(text.substring(cursor, seg.start))
            }
            when (seg.type) {
                "url" -> {
                    pushStringAnnotation("url", seg.value)
                    withStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)) {
                        append(seg.value)
                    }
                    pop()
                }
                "domain" -> {
                    // Bare domains get an https scheme in the annotation, while the visible text
                    // stays as typed.
                    pushStringAnnotation("url", "https://${seg.value}")
                    withStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)) {
                        append(seg.value)
                    }
                    pop()
                }
                "code" -> {
                    pushStringAnnotation("code", seg.value)
                    withStyle(SpanStyle(
                        color = color,
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                        background = Color(0x33808080)
                    )) {
                        // The narrow spaces pad the shaded background but are not part of the
                        // annotation, so a copy gets only the code itself.
                        append("\u2006${seg.value}\u2006")
                    }
                    pop()
                }
                "mention" -> {
                    pushStringAnnotation("mention", seg.value)
                    withStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)) {
                        // The stored name has no @, so the prefix is added back for display.
                        append("@${seg.value}")
                    }
                    pop()
                }
            }
            cursor = seg.end
        }
        if (cursor < text.length) append(text.substring(cursor))
    }

    // Remembered against the built string, context and callback, so the lambda always reads the
    // current annotations. Each tag is looked up at the tap offset on its own.
    val onTextClick: (Int) -> Unit = remember(annotated, context, onMentionClick) {
        { offset: Int ->
            annotated.getStringAnnotations("url", offset, offset).firstOrNull()?.let {
                try {
                    // An exception from starting the viewer, such as no app handling the URI, is
                    // swallowed rather than thrown out of the tap.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.item)))
                } catch (_: Exception) { }
            }
            annotated.getStringAnnotations("code", offset, offset).firstOrNull()?.let {
                val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cb.setPrimaryClip(ClipData.newPlainText("code", it.item))
                Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
            }
            annotated.getStringAnnotations("mention", offset, offset).firstOrNull()?.let {
                // With no callback, a mention tap does nothing.
                onMentionClick?.invoke(it.item)
            }
        }
    }

    ClickableText(
        text = annotated,
        // The bubble color is the base of the whole text; the link spans above stand over it.
        style = TextStyle(color = color),
        modifier = modifier,
        onClick = onTextClick
    )
}
