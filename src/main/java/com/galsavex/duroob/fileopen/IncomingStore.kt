/*
 * Copies files handed to the app through view and send intents into a private cache staging area,
 * with one folder per request. uris collects candidate URIs from an intent, and receive then
 * registers a token in active and passes control to receiveInto. receiveInto first uses pending to
 * total up unexpired committed folders, and that scan also deletes folders that are stale or never
 * committed. It then copies each URI through copy under shrinking data and map budgets, records
 * the accepted and refused files, and commits by syncing meta.json.partial and renaming it.
 * onCommitted runs after a commit, or after a request is refused because the store is full.
 */
package com.galsavex.duroob.fileopen

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.OpenableColumns
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Collections
import java.util.UUID

/**
 * Private staging for handed-off files.  Each request is copied into its own
 * folder under the cache directory and committed by writing meta.json; entries
 * expire a day after they were committed.
 */
object IncomingStore {
    private const val FOLDER = "incoming-files"
    private const val MAX_FILES = 32
    private const val MAX_PENDING = 8
    /**
     * Equals 86,400,000 ms and is compared against meta.json's last-modified time, so the expiry
     * counts from the commit.
     */
    private const val EXPIRES_MS = 24L * 60L * 60L * 1000L
    // Per-request budgets for ordinary data and for map files; the pending
    // limits cap what all unexpired requests may hold together.
    private const val DATA_LIMIT = 256L shl 20
    /**
     * Because MAP_LIMIT equals PENDING_MAP_LIMIT, the per-request map budget is simply whatever
     * the pending map total leaves.
     */
    private const val MAP_LIMIT = 10L shl 30
    private const val PENDING_DATA_LIMIT = 512L shl 20
    private const val PENDING_MAP_LIMIT = 10L shl 30
    /**
     * A copy is refused once usable space drops below this reserve at one of its periodic checks.
     */
    private const val RESERVE = 64L shl 20
    /**
     * Written into root as a file holding the first incoming display name when a request is
     * refused as FULL.
     */
    private const val FULL_MARKER = "full"
    // Offline-map containers commonly begin with one of these markers.  This
    // is deliberately not a parser: it only decides which budget a file
    // counts against.
    private val MAP_MAGIC = listOf("DRBMAP01", "PMTiles").map { it.toByteArray(Charsets.US_ASCII) }
    /**
     * Invoked on the thread that runs receive.
     */
    @Volatile
    var onCommitted: (() -> Unit)? = null
    /**
     * Tokens of requests still in progress, which pending skips so it never deletes a folder that
     * is still being filled.
     */
    private val active = Collections.synchronizedSet(HashSet<String>())

    /**
     * Not a Refused, so it escapes the per-file catch in receiveInto and reaches receive, which
     * deletes the whole folder.
     */
    private class Cancelled : Exception()
    private class Pending(val count: Int, val data: Long, val map: Long)
    /**
     * The reason string is stored as the "reason" of an entry in meta.json's rejected list.
     */
    private class Refused(val reason: String) : Exception(reason)
    enum class Outcome { RECEIVED, CANCELLED, FULL, FAILED }

    fun root(context: Context): File = File(context.cacheDir, FOLDER)

    fun uris(intent: Intent?): List<Uri> {
        intent ?: return emptyList()
        // A linked set drops duplicate URIs and keeps their first-seen order.
        val result = linkedSetOf<Uri>()
        when (intent.action) {
            Intent.ACTION_VIEW -> intent.data?.let(result::add)
            Intent.ACTION_SEND -> stream(intent)?.let(result::add)
            Intent.ACTION_SEND_MULTIPLE -> result += streams(intent)
        }
        if (result.isEmpty() && (intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE)) {
            val clip = intent.clipData
            // Clip data is consulted only for send actions, and only when the stream extras
            // yielded nothing.
            for (index in 0 until (clip?.itemCount ?: 0)) clip?.getItemAt(index)?.uri?.let(result::add)
        }
        return result.toList()
    }

    @Suppress("DEPRECATION")
    private fun stream(intent: Intent): Uri? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
    } catch (_: RuntimeException) {
        null
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private fun streams(intent: Intent): List<Uri> = try {
        val values = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
        }
        values?.filterNotNull().orEmpty()
    } catch (_: RuntimeException) {
        emptyList()
    }

    fun receive(
        context: Context,
        uris: List<Uri>,
        type: String?,
        source: String,
        cancelled: () -> Boolean,
    ): Outcome {
        // The token doubles as the folder name, and it is added to active before the folder exists
        // so that a concurrent pending scan leaves it alone.
        val token = UUID.randomUUID().toString()
        active += token
        val folder = File(root(context), token)
        return try {
            receiveInto(context, uris, type, source, cancelled, folder)
        } catch (_: Exception) {
            folder.deleteRecursively()
            // Any failure, including Cancelled, is reported as CANCELLED when the flag is set, and
            // as FAILED otherwise.
            if (cancelled()) Outcome.CANCELLED else Outcome.FAILED
        } finally {
            // After a commit, receiveInto has already removed the token, and a second removal from
            // the set changes nothing.
            active -= token
        }
    }

    private fun receiveInto(
        context: Context,
        uris: List<Uri>,
        type: String?,
        source: String,
        cancelled: () -> Boolean,
        folder: File,
    ): Outcome {
        val resolver = context.contentResolver
        val pending = pending(context)
        // With eight or more unexpired committed requests, nothing is created and the outcome is
        // FULL.
        if (pending.count >= MAX_PENDING) {
            // The marker is best effort; the request is reported as full either way.
            try {
                val name = uris.firstOrNull()?.let { displayName(resolver, it, isOwn(context, it)) }.orEmpty()
                File(root(context), FULL_MARKER).writeText(name)
            } catch (_: Exception) {
            }
            onCommitted?.invoke()
            return Outcome.FULL
        }
        if (!folder.mkdirs()) return Outcome.FAILED
        val items = JSONArray()
        val refusals = JSONArray()
        // For example, with 400 MiB already pending the budget is min(256, 112) = 112 MiB. A
        // negative remainder makes any non-empty data file fail as too-large.
        var dataBudget = minOf(DATA_LIMIT, PENDING_DATA_LIMIT - pending.data)
        var mapBudget = minOf(MAP_LIMIT, PENDING_MAP_LIMIT - pending.map)

        uris.forEachIndexed { index, uri ->
            val own = isOwn(context, uri)
            val name = displayName(resolver, uri, own)
            val failure = try {
                // Files beyond the 32nd are refused without being opened. Staged names follow the
                // count of accepted items, so accepted files are numbered 0, 1, 2… even when
                // others are refused.
                if (index >= MAX_FILES) throw Refused("too-many")
                val staged = File(folder, items.length().toString())
                val (size, map) = copy(context, uri, staged, dataBudget, mapBudget, cancelled)
                // Each accepted file reduces the matching budget for the later files of the same
                // request.
                if (map) mapBudget -= size else dataBudget -= size
                items.put(
                    JSONObject()
                        .put("file", staged.name)
                        .put("name", name)
                        .put("mime", resolver.getTypeOrNull(uri) ?: type.orEmpty())
                        .put("size", size)
                        .put("map", map),
                )
                null
            } catch (error: Refused) {
                // A refused copy used the same index as its staged name because items was not
                // extended, so its partial file is removed here.
                File(folder, items.length().toString()).delete()
                error.reason
            }
            // The rejected list is capped at 32 entries.
            if (failure != null && refusals.length() < MAX_FILES) {
                refusals.put(JSONObject().put("name", name).put("reason", failure))
            }
        }
        // An empty URI list still commits a folder, with no files and one not-a-file refusal.
        if (uris.isEmpty()) refusals.put(JSONObject().put("name", "").put("reason", "not-a-file"))
        val metadata = JSONObject()
            .put("version", 1)
            .put("createdAt", System.currentTimeMillis())
            .put("source", source)
            .put("files", items)
            .put("rejected", refusals)
        // meta.json only appears through the rename after a sync, so a folder that has it is
        // complete. pending deletes folders that lack it.
        val partial = File(folder, "meta.json.partial")
        partial.outputStream().use { output ->
            output.write(metadata.toString().toByteArray(Charsets.UTF_8))
            output.fd.sync()
        }
        // A cancel that arrives after the metadata was written still discards the whole request.
        if (!cancelled() && partial.renameTo(File(folder, "meta.json"))) {
            // The committed folder must be visible to pending scans triggered by the callback.
            active -= folder.name
            onCommitted?.invoke()
            return Outcome.RECEIVED
        }
        folder.deleteRecursively()
        return Outcome.CANCELLED
    }

    private fun pending(context: Context): Pending {
        val children = root(context).listFiles().orEmpty()
        var count = 0
        var data = 0L
        var maps = 0L
        children.forEach { entry ->
            if (!entry.isDirectory || entry.name in active) return@forEach
            val meta = File(entry, "meta.json")
            // Outside active, a folder with no meta.json or one older than a day is deleted and
            // not counted.
            if (!meta.isFile || System.currentTimeMillis() - meta.lastModified() > EXPIRES_MS) {
                entry.deleteRecursively()
                return@forEach
            }
            count += 1
            // Only direct children are summed, meta.json included. The whole folder counts against
            // the map total if any entry is a map.
            val size = entry.listFiles().orEmpty().sumOf { it.length() }
            if (meta.hasMapEntry()) maps += size else data += size
        }
        return Pending(count, data, maps)
    }

    /**
     * Unreadable or malformed metadata counts the folder as ordinary data.
     */
    private fun File.hasMapEntry(): Boolean = try {
        val files = JSONObject(readText()).getJSONArray("files")
        (0 until files.length()).any { index -> files.getJSONObject(index).optBoolean("map", false) }
    } catch (_: Exception) {
        false
    }

    private fun copy(
        context: Context,
        uri: Uri,
        staged: File,
        dataBudget: Long,
        mapBudget: Long,
        cancelled: () -> Boolean,
    ): Pair<Long, Boolean> {
        val source = try {
            when (uri.scheme) {
                ContentResolver.SCHEME_CONTENT -> {
                    if (isOwnAuthority(context, uri)) throw Refused("own-file")
                    context.contentResolver.openInputStream(uri)
                }
                ContentResolver.SCHEME_FILE -> FileInputStream(uri.publicFile(context))
                else -> throw Refused("not-a-file")
            } ?: throw Refused("unreadable")
        } catch (error: Refused) {
            throw error
        } catch (_: Exception) {
            throw Refused("unreadable")
        }
        source.use { input ->
            return staged.outputStream().use { output ->
                var copied = 0L
                var map = false
                var limit = -1L
                var nextSpaceCheck = 0L
                val buffer = ByteArray(256 * 1024)
                while (true) {
                    if (cancelled()) throw Cancelled()
                    val length = try {
                        // The first read fills the whole buffer, so the marker test sees leading
                        // bytes even when the stream returns short reads.
                        if (copied == 0L) buffer.fill(input) else input.read(buffer)
                    } catch (_: Exception) {
                        throw Refused("unreadable")
                    }
                    if (length <= 0) break
                    if (copied == 0L) {
                        // Markers are matched only at offset 0. The limit is then fixed for the
                        // rest of the file.
                        map = MAP_MAGIC.any { magic ->
                            length >= magic.size && magic.indices.all { buffer[it] == magic[it] }
                        }
                        limit = if (map) mapBudget else dataBudget
                    }
                    copied += length
                    // For example, a 300 MiB data file against a 256 MiB budget is refused on the
                    // read that takes the total past 268,435,456 bytes.
                    if (copied > limit) throw Refused("too-large")
                    // Free space is checked once per 8 MiB written rather than
                    // on every read.
                    if (copied >= nextSpaceCheck) {
                        if (staged.usableSpace < RESERVE) throw Refused("no-space")
                        nextSpaceCheck = copied + (8L shl 20)
                    }
                    try {
                        output.write(buffer, 0, length)
                    } catch (_: Exception) {
                        throw Refused("no-space")
                    }
                }
                // A source that yields no bytes at all is refused rather than staged as empty.
                if (copied == 0L) throw Refused("unreadable")
                try {
                    output.fd.sync()
                } catch (_: Exception) {
                    throw Refused("no-space")
                }
                Pair(copied, map)
            }
        }
    }

    /**
     * Returns the number of bytes read into the buffer, which is less than its size only at end of
     * stream, and 0 if the stream was already empty.
     */
    private fun ByteArray.fill(input: InputStream): Int {
        var total = 0
        while (total < size) {
            val length = input.read(this, total, size - total)
            if (length < 0) break
            total += length
        }
        return total
    }

    internal fun isOwnAuthority(context: Context, uri: Uri): Boolean {
        // A content URI without an authority is treated as the app's own and refused.
        val authority = uri.authority ?: return true
        // Text up to the last '@' is dropped. An authority equal to the package name, or starting
        // with it plus a dot, counts as own.
        if (authority.substringAfterLast('@').equals(context.packageName, ignoreCase = true) ||
            authority.substringAfterLast('@').startsWith("${context.packageName}.", ignoreCase = true)
        ) {
            return true
        }
        return try {
            // Otherwise the provider is resolved and its owning package compared, and a lookup
            // error counts as not own.
            context.packageManager.resolveContentProvider(authority.substringAfterLast('@'), 0)?.packageName == context.packageName
        } catch (_: Exception) {
            false
        }
    }

    private fun isOwn(context: Context, uri: Uri): Boolean = uri.scheme == ContentResolver.SCHEME_CONTENT && isOwnAuthority(context, uri)

    private fun Uri.publicFile(context: Context): File {
        val path = path ?: throw Refused("unreadable")
        // The path is canonicalized before it is compared with the canonical app data and external
        // cache roots, so symbolic links and ".." segments cannot reach those directories
        // unnoticed.
        val file = File(path).canonicalFile
        listOfNotNull(context.dataDir, context.createDeviceProtectedStorageContext().dataDir, context.externalCacheDir?.parentFile)
            .forEach { own ->
                val ownPath = own.canonicalPath
                if (file.path == ownPath || file.path.startsWith(ownPath + File.separator)) throw Refused("own-file")
            }
        if (!file.isFile) throw Refused("unreadable")
        return file
    }

    private fun displayName(resolver: ContentResolver, uri: Uri, own: Boolean): String {
        // The app's own content URIs are not queried for a display name.
        val provided = if (uri.scheme == ContentResolver.SCHEME_CONTENT && !own) {
            try {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null).use { cursor ->
                    if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
                }
            } catch (_: Exception) {
                null
            }
        } else {
            null
        }
        // The name is reduced to its last segment under either separator, with control and
        // bidirectional formatting characters removed, then trimmed and cut to 160 characters. For
        // example, "../a\\b.txt" becomes "b.txt".
        return (provided ?: uri.lastPathSegment.orEmpty())
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .filterNot { it.isISOControl() || it.code in 0x202A..0x202E || it.code in 0x2066..0x2069 }
            .trim()
            .take(160)
    }

    private fun ContentResolver.getTypeOrNull(uri: Uri): String? = try {
        // A type string from the resolver is cut to 120 characters, and a failed lookup yields
        // null.
        getType(uri)?.take(120)
    } catch (_: Exception) {
        null
    }

}
