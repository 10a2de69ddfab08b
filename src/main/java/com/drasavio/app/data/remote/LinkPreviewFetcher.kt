package com.drasavio.app.data.remote

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Process-wide state shared by every caller; entries stay until clearCache.
 */
object LinkPreviewFetcher {

    private val cache = ConcurrentHashMap<String, LinkPreview>()
    /**
     * Holds both bare domains from checkDomain and full URLs from fetch, so later calls for them
     * return early without a request.
     */
    private val failed = ConcurrentHashMap.newKeySet<String>()
    // Domains and URLs confirmed reachable
    private val verified = ConcurrentHashMap.newKeySet<String>()

    fun clearCache() {
        cache.clear()
        failed.clear()
        verified.clear()
    }

    // Full URL: matches https://... or http://...
    private val urlRegex = Regex("https?://[^\\s<>\"{}|\\\\^`\\[\\]]+")
    // Bare domain: matches google.com, youtube.com/watch?v=xxx, etc.
    // Negative lookbehind avoids matching words inside full URLs (text after :// followed by .)
    private val domainRegex = Regex("(?<![/@\\w.])([a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?(\\.[a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?)*\\.[a-zA-Z]{2,}(/[^\\s<>\"{}|\\\\^`\\[\\]]*)?)")

    fun extractUrl(text: String): String? {
        // Try full URL first
        val fullMatch = urlRegex.find(text)
        if (fullMatch != null) return fullMatch.value
        // Fall back to bare domain (google.com, youtube.com/watch?v=xxx, etc.)
        val domainMatch = domainRegex.find(text)
        if (domainMatch != null) {
            val matched = domainMatch.groupValues[1]
            return "https://$matched"
        }
        return null
    }

    fun isVerifiedDomain(domain: String) = domain in verified

    fun isFailedDomain(domain: String) = domain in failed

    /**
     * Check if a domain exists via a GET request. Result cached in [verified] or [failed].
     * Returns true if the domain answered with a success or redirect status, false otherwise.
     * Accepts domain with or without scheme — adds https:// if missing.
     */
    suspend fun checkDomain(domain: String): Boolean {
        // Cached answers skip the network; a failed domain is not checked again until clearCache.
        if (domain in verified) return true
        if (domain in failed) return false
        return withContext(Dispatchers.IO) {
            try {
                // Only a string starting with "http://" or "https://" already carries a scheme.
                val url = if (domain.startsWith("http://") || domain.startsWith("https://")) domain else "https://$domain"
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Tevi-Bot/1.0")
                    .build()
                val response = ApiClient.httpClient.newCall(request).execute()
                response.body?.close()
                // Success or redirect means the domain exists; other statuses and errors count as failures
                if (response.isSuccessful || response.code in 301..399) {
                    verified.add(domain)
                    true
                } else {
                    failed.add(domain)
                    false
                }
            } catch (_: Exception) {
                failed.add(domain)
                false
            }
        }
    }

    suspend fun fetch(url: String): LinkPreview? {
        if (url in failed) return null
        cache[url]?.let { return it }

        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Tevi-Bot/1.0")
                    .build()

                val response = ApiClient.httpClient.newCall(request).execute()
                // An error page is no preview: its status fails the URL like a missing body.
                val body = response.body?.takeIf { response.isSuccessful }
                    ?: run { response.body?.close(); failed.add(url); return@withContext null }
                // Only the first 512 KiB of the page is scanned for metadata
                val html = body.use {
                    val source = it.source()
                    // Buffers up to 524,288 bytes (512 KiB), or less when the body is shorter;
                    // reading only what is buffered avoids waiting for the rest.
                    source.request(524_288L)
                    val bytes = source.buffer.readByteArray(minOf(source.buffer.size, 524_288L))
                    // Uses the Content-Type charset, or UTF-8 when none is given.
                    String(bytes, it.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
                }

                // Only double-quoted attributes match, with property before or after content;
                // falls back to the title tag.
                val title = Regex("<meta\\s+[^>]*(?:property|name)=\"og:title\"\\s+content=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                    .find(html)?.groupValues?.get(1)
                    ?: Regex("<meta\\s+content=\"([^\"]*)\"\\s+(?:property|name)=\"og:title\"", RegexOption.IGNORE_CASE)
                        .find(html)?.groupValues?.get(1)
                    ?: Regex("<title[^>]*>([^<]+)</title>", RegexOption.IGNORE_CASE)
                        .find(html)?.groupValues?.get(1)

                // A page without a title is recorded as failed and not fetched again.
                if (title == null) { failed.add(url); return@withContext null }

                var desc = Regex("<meta\\s+[^>]*(?:property|name)=\"og:description\"\\s+content=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                    .find(html)?.groupValues?.get(1)
                    ?: Regex("<meta\\s+content=\"([^\"]*)\"\\s+(?:property|name)=\"og:description\"", RegexOption.IGNORE_CASE)
                        .find(html)?.groupValues?.get(1)
                    ?: Regex("<meta\\s+[^>]*name=\"description\"\\s+content=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                        .find(html)?.groupValues?.get(1)
                    ?: ""
                // A 200-character description becomes 150 characters plus "...".
                if (desc.length > 150) desc = desc.take(150) + "..."

                val imageUrl = Regex("<meta\\s+[^>]*(?:property|name)=\"og:image\"\\s+content=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                    .find(html)?.groupValues?.get(1)
                    ?: Regex("<meta\\s+content=\"([^\"]*)\"\\s+(?:property|name)=\"og:image\"", RegexOption.IGNORE_CASE)
                        .find(html)?.groupValues?.get(1)

                LinkPreview(url = url, title = title.trim(), description = desc.trim(), imageUrl = imageUrl).also {
                    cache[url] = it
                    // Successful URLs also land in verified, so isVerifiedDomain returns true for
                    // them.
                    verified.add(url)
                }
            } catch (_: Exception) {
                failed.add(url)
                null
            }
        }
    }
}
