/*
 * Copies picked content into a private vault folder, builds small Base64 JPEG previews, prepares
 * and decodes Base64 upload payloads, and opens local files through a FileProvider chooser. It
 * also formats sizes and dates, and restores chat attachments into a downloads folder.
 * importUriToVault first copies the stream, then classifies and previews the copy. The preview and
 * upload paths share scaleBitmapDown, after a bounds-only decode that picks an inSampleSize. Chat
 * attachments are stored under filesDir/chat_downloads as messageId_sanitizedName, which is the
 * key getCachedChatAttachmentFile looks up, and a finished download is also copied to the public
 * Downloads collection on API 29 and above.
 */
package com.example.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import com.example.data.model.DriveFileType
import com.example.data.model.Timestamp
import com.example.data.model.isImageMedia
import com.example.data.model.isVideoMedia

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// ══════════════════════════════════════════════════════════════
// 🚀 أدوات استيراد الملفات وتخزينها وعرضها
object FileStorageHelper {

    /**
     * نسخ ملف من أي Uri إلى المجلد الداخلي /vault_files/ مع استخراج اسمه وحجمه ونوعه وصورة مصغرة له
     */
    suspend fun importUriToVault(
        context: Context,
        uri: Uri,
        forceImage: Boolean = false
    ): PickedVaultFile = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // The provider's type wins. Only when it reports none does forceImage choose image/jpeg;
        // otherwise the generic binary type is used, and that value drives the extension and
        // classification below.
        val rawMime = resolver.getType(uri) ?: if (forceImage) "image/jpeg" else "application/octet-stream"

        // جمع الميتادادا الأساسية للملف Metadata
        var displayName = ""
        // Stays 0 when the provider has no SIZE column or its value is null; it is read only if
        // the copied file turns out empty.
        var providerSize = 0L

        // query can return null for some URIs; the name then stays blank and a generated one
        // replaces it below.
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex >= 0) displayName = cursor.getString(nameIndex) ?: ""
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) providerSize = cursor.getLong(sizeIndex)
            }
        }

        // Computed from the provider name before any fallback name exists. The type check below
        // excludes videos from IMAGE first, so forceImage never turns a detected video into an
        // image.
        val isMediaVideo = isVideoMedia(rawMime, displayName)

        // إصلاح الأسماء المجهولة وربطها بالامتدادات
        if (displayName.isBlank()) {
            // Example: an unmapped MIME with forceImage and no video gives extension jpg, and a
            // clock value ending in 4821 gives a name ending _4821.jpg. Only four digits are kept,
            // so generated names can repeat; the UUID prefix below keeps the stored files apart.
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(rawMime)
                ?: if (isMediaVideo) "mp4" else if (forceImage) "jpg" else "bin"
            displayName = if (isMediaVideo) {
                "فيديو_${System.currentTimeMillis() % 10000}.$extension"
            } else if (forceImage) {
                "صورة_${System.currentTimeMillis() % 10000}.$extension"
            } else {
                "ملف_${System.currentTimeMillis() % 10000}.$extension"
            }
        }

        // تجهيز المسار التخزيني المحلي
        val vaultDir = File(context.filesDir, "vault_files").apply { mkdirs() }
        // The first eight characters of a random UUID string. They make two imports with the same
        // display name land in different files.
        val uniqueId = UUID.randomUUID().toString().take(8)
        // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "my report.pdf" is stored as "<id>_my_report.pdf". Only the stored name
        // is changed; displayName is returned unchanged.
        val safeName = "${uniqueId}_${displayName.replace(Regex("[^a-zA-Z0-9._\\-]"), "_")}"
        val destFile = File(vaultDir, safeName)

        // نسخ الملف عبر streams لرفع كفاءة الأداء وتقليل الضغط على الذاكرة العشوائية
        resolver.openInputStream(uri)?.use { input ->
            destFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }

        // Prefers the on-disk length. If openInputStream returned null or nothing was copied, the
        // provider size is used instead, which may be 0.
        val actualSize = when {
            destFile.exists() && destFile.length() > 0 -> destFile.length()
            else -> providerSize
        }

        // Branch order matters: videos are kept out of IMAGE, PDFs match by MIME substring or by
        // extension, and everything else, videos included, becomes DOCUMENT.
        val type = when {
            !isMediaVideo && (forceImage || isImageMedia(rawMime, displayName)) -> DriveFileType.IMAGE
            rawMime.contains("pdf", ignoreCase = true) || displayName.endsWith(".pdf", ignoreCase = true) -> DriveFileType.PDF
            else -> DriveFileType.DOCUMENT
        }

        // Images and videos get scaled JPEG previews. Any other file of 1 to 125,000 bytes is
        // embedded whole as Base64, so thumb64 can carry a small document's full content. Larger
        // or unreadable files give "".
        val thumb64 = when {
            type == DriveFileType.IMAGE && destFile.exists() -> generateCompactThumbnailBase64(destFile)
            isMediaVideo && destFile.exists() -> generateVideoThumbnailBase64(destFile)
            destFile.exists() && destFile.length() in 1..125_000 -> {
                runCatching { android.util.Base64.encodeToString(destFile.readBytes(), android.util.Base64.NO_WRAP) }.getOrDefault("")
            }
            else -> ""
        }

        val effectiveMimeType = if (isMediaVideo && !rawMime.startsWith("video/", true)) {
            "video/mp4"
        } else {
            rawMime
        }

        // The arguments are positional, so their order must match the PickedVaultFile constructor
        // parameters.
        PickedVaultFile(
            displayName,
            effectiveMimeType,
            actualSize,
            type,
            destFile.absolutePath,
            thumb64
        )
    }

    private fun generateVideoThumbnailBase64(file: File): String {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // Asks for the sync frame nearest 1,000,000 µs (one second). If that is null, it tries
            // the frame at 0, and if that is also null it returns "". The finally block still
            // releases the retriever on that early return.
            val frame = retriever.getFrameAtTime(
                1_000_000L,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            ) ?: retriever.getFrameAtTime(0L) ?: return ""

            val scaled = scaleBitmapDown(frame, 360)
            // scaleBitmapDown returns its input when no scaling is needed, so the source is
            // recycled only when a separate scaled copy exists.
            if (scaled != frame) frame.recycle()

            val stream = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 60, stream)
            scaled.recycle()

            val bytes = stream.toByteArray()
            // Encodes at JPEG quality 60. An encoded preview above 120,000 bytes is dropped as "".
            if (bytes.size > 120_000) "" else Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (_: Exception) {
            ""
        } finally {
            // Failures during release are swallowed so they cannot replace the computed result.
            runCatching { retriever.release() }
        }
    }

    private fun generateCompactThumbnailBase64(file: File): String {
        return try {
            // A bounds-only decode reads the dimensions without allocating pixels. For a non-image
            // file outWidth stays negative, the sample becomes 1, and the full decode returns
            // null, giving "".
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)

            val max = maxOf(bounds.outWidth, bounds.outHeight)
            // Example: for 4000x3000, max is 4000 and 4000/380 is 10. The decoder may round that
            // down to 8, giving 500x375, which scaleBitmapDown then brings to 360x270.
            val sample = if (max > 380) (max / 380).coerceAtLeast(1) else 1
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val bitmap = BitmapFactory.decodeFile(file.absolutePath, options) ?: return ""

            val scaled = scaleBitmapDown(bitmap, 360)
            if (scaled != bitmap) bitmap.recycle()

            val stream = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 60, stream)
            scaled.recycle()

            val bytes = stream.toByteArray()
            if (bytes.size > 120_000) "" else Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (_: Exception) {
            ""
        }
    }

    // تصغير الصورة مع الحفاظ على النسبة بحيث لا يتجاوز أطول ضلع maxSide
    private fun scaleBitmapDown(bitmap: Bitmap, maxSide: Int): Bitmap {
        // Returns the same instance when both sides already fit; callers compare references before
        // recycling. Example: 1000x500 at maxSide 360 gives ratio 0.36 and 360x180. A strip of
        // 2000x3 would scale to 0.54 pixels high, which coerceAtLeast keeps at 1.
        val w = bitmap.width
        val h = bitmap.height
        if (w <= maxSide && h <= maxSide) return bitmap
        val ratio = maxSide.toFloat() / maxOf(w, h)
        val newW = (w * ratio).toInt().coerceAtLeast(1)
        val newH = (h * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, newW, newH, true)
    }

    /**
     * فك نص Base64 إلى Bitmap، أو null عند الفشل
     */
    fun decodeBase64Bitmap(base64: String): android.graphics.Bitmap? {
        // A blank input returns null before any decoding.
        if (base64.isBlank()) return null
        return try {
            // The DEFAULT flag also accepts line-wrapped input. Illegal Base64 throws and yields
            // null, and bytes that are not an image make decodeByteArray return null.
            val bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
            android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * تحويل صورة أفاتار لنسخة مصغرة مضغوطة جداً في سلسلة باي64 Base64 (≤ 85KB)
     */
    suspend fun importAvatarIconBase64(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
        // Reads the whole stream into memory once, because the same bytes are decoded twice: first
        // for bounds, then for pixels.
        return@withContext try {
            val stream = context.contentResolver.openInputStream(uri) ?: return@withContext ""
            val bytes = stream.use { it.readBytes() }

            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val sourceMax = maxOf(bounds.outWidth, bounds.outHeight)
            // Example: a 1000 px long side gives sample 4, about 250 px, which scaleBitmapDown
            // then reduces to 180.
            val sourceSample = if (sourceMax > 220) (sourceMax / 220).coerceAtLeast(1) else 1
            val source = BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sourceSample }
            ) ?: return@withContext ""

            val scaled = scaleBitmapDown(source, 180)
            if (scaled != source) source.recycle()

            val outputStream = java.io.ByteArrayOutputStream()
            // Encodes at JPEG quality 76. The size check after this keeps only results of 85,000
            // bytes or less.
            scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 76, outputStream)
            scaled.recycle()
            val imgBytes = outputStream.toByteArray()
            // يُرفض الناتج إذا تجاوز 85,000 بايت
            if (imgBytes.size > 85_000) "" else android.util.Base64.encodeToString(imgBytes, android.util.Base64.NO_WRAP)
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Trusts any non-blank raw type except the two generic ones. Otherwise it guesses from the
     * extension, first through MimeTypeMap and then through the fixed table.
     */
    fun resolveEffectiveMimeType(fileName: String, rawMime: String): String {
        val normalizedRaw = rawMime.trim()
        if (normalizedRaw.isNotBlank() && normalizedRaw != "application/octet-stream" && normalizedRaw != "*/*") {
            return normalizedRaw
        }
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val fromMap = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        if (!fromMap.isNullOrBlank()) return fromMap
        return when (ext) {
            "pdf" -> "application/pdf"
            "doc" -> "application/msword"
            "docx" -> "application/msword"
            "ppt" -> "application/vnd.ms-powerpoint"
            "pptx" -> "application/vnd.ms-powerpoint"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.ms-excel"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            "mp4", "m4v" -> "video/mp4"
            "mov" -> "video/mp4"
            "mkv" -> "video/mp4"
            "webm" -> "video/mp4"
            "txt" -> "text/plain"
            "md" -> "text/plain"
            "csv" -> "text/plain"
            "json" -> "text/plain"
            "xml" -> "text/plain"
            else -> "*/*"
        }
    }

    /**
     * Returns false for a blank path, a missing file, or any exception, such as FileProvider
     * rejecting a file outside its configured paths.
     */
    fun openLocalFile(context: Context, localPath: String, mimeType: String): Boolean {
        if (localPath.isBlank()) return false
        val file = File(localPath)
        if (!file.exists()) return false

        return try {
            // The authority must equal the package name plus ".fileprovider", matching the
            // provider declared for this app.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            val resolvedMime = resolveEffectiveMimeType(file.name, mimeType)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, resolvedMime)
                // The read grant lets the receiving app open the content URI. NEW_TASK allows
                // starting from a non-Activity context.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val chooser = Intent.createChooser(intent, "فتح الملف بواسطة")
            // The chooser is what gets started, so it needs NEW_TASK as well.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * تحضير محتوى الملف كنص Base64 للرفع، مع ضغط الصور التي تتجاوز الحد المسموح
     */
    fun readFilePayloadBase64ForUpload(localPath: String, isImage: Boolean): String {
        // Returns "" for a blank or missing path, an oversized non-image, or any failure, so
        // callers cannot tell these cases apart.
        if (localPath.isBlank()) return ""
        val file = File(localPath)
        if (!file.exists()) return ""

        // The ceiling applies to raw bytes before encoding. Base64 grows data by 4/3, so the
        // encoded string can reach 773,336 characters.
        val maxPayloadBytes = 580_000
        return try {
            if (file.length() <= maxPayloadBytes) {
                Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            } else if (isImage) {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, bounds)
                val max = maxOf(bounds.outWidth, bounds.outHeight)
                // Example: a 5000 px long side gives sample 3, which the decoder may treat as 2
                // (2500 px). The image is then scaled to 1280 and encoded at quality 80, and the
                // result is dropped if it is still over the limit.
                val sample = if (max > 1280) (max / 1280).coerceAtLeast(1) else 1
                val options = BitmapFactory.Options().apply { inSampleSize = sample }
                val bitmap = BitmapFactory.decodeFile(file.absolutePath, options) ?: return ""

                val scaled = scaleBitmapDown(bitmap, 1280)
                if (scaled != bitmap) bitmap.recycle()

                val stream = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                scaled.recycle()

                val bytes = stream.toByteArray()
                if (bytes.size > maxPayloadBytes) "" else Base64.encodeToString(bytes, Base64.NO_WRAP)
            } else {
                "" // الملف كبير جداً وليس صورة
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * فك تشفير حقل الملف المنتقل مع Payload وتحويله لمصفوفة بايتات
     */
    fun decodeFilePayloadBase64(base64: String): ByteArray? {
        // Uses DEFAULT so both wrapped and NO_WRAP strings decode. A blank or malformed string
        // gives null.
        if (base64.isBlank()) return null
        return try {
            Base64.decode(base64, Base64.DEFAULT)
        } catch (_: Exception) {
            null
        }
    }

    // ── الدوال الوظيفية Formatting functions ──
    fun formatSize(bytes: Long): String {
        // Zero or negative sizes return a fixed label. Example: 500 bytes is 0.49 KB, raised to "1
        // KB"; 1536 bytes prints as "2 KB"; 5,242,880 bytes is 5120 KB and prints as "5.0 MB".
        // Locale.US fixes the decimal point.
        if (bytes <= 0L) return "ملاحظة"
        val kb = bytes / 1024.0
        return if (kb < 1024) String.format(Locale.US, "%.0f KB", kb.coerceAtLeast(1.0))
        else String.format(Locale.US, "%.1f MB", kb / 1024.0)
    }

    /**
     * A null timestamp returns a fixed label. A fresh SimpleDateFormat is built on each call
     * because that class is not thread-safe; the Arabic locale supplies the AM/PM markers.
     */
    fun formatTime(timestamp: Timestamp?): String {
        val date = timestamp?.toDate() ?: return "الآن"
        val formatter = SimpleDateFormat("hh:mm a", Locale.forLanguageTag("ar"))
        return formatter.format(date)
    }

    /**
     * Same pattern as formatTime, with day and abbreviated month names taken from the Arabic
     * locale.
     */
    fun formatDateShort(timestamp: Timestamp?): String {
        val date = timestamp?.toDate() ?: return "اليوم"
        val formatter = SimpleDateFormat("d MMM", Locale.forLanguageTag("ar"))
        return formatter.format(date)
    }

    fun formatDateMillis(millis: Long): String {
        val formatter = SimpleDateFormat("d MMM • hh:mm a", Locale.forLanguageTag("ar"))
        return formatter.format(Date(millis))
    }

    /**
     * Checks the recorded local path first and accepts it only if the file is non-empty. Otherwise
     * it looks for chat_downloads/messageId_name, using the same sanitizer as the download so
     * named attachments match.
     */
    fun getCachedChatAttachmentFile(
        context: Context,
        messageId: String,
        attachmentName: String,
        localUri: String
    ): File? {
        if (localUri.isNotBlank()) {
            val direct = File(localUri)
            if (direct.exists() && direct.length() > 0L) return direct
        }

        val chatDir = File(context.filesDir, "chat_downloads")
        if (!chatDir.exists()) return null

        val safeBase = attachmentName.ifBlank { "attachment_$messageId" }
        // Unlike the vault sanitizer, this one also keeps the Arabic block U+0600–U+06FF, so
        // Arabic names survive.
        val safeName = safeBase.replace(Regex("[^a-zA-Z0-9._\\-\\u0600-\\u06FF]"), "_")
        val cached = File(chatDir, "${messageId}_$safeName")
        return if (cached.exists() && cached.length() > 0L) cached else null
    }

    /**
     * Tries two sources in order: a non-empty local file, then the Base64 field decoded as the
     * file's bytes. If neither yields data it throws IOException. Progress is reported as a
     * fraction, reaching 1 only after the export step.
     */
    suspend fun downloadChatAttachmentWithProgress(
        context: Context,
        messageId: String,
        attachmentName: String,
        attachmentMime: String,
        attachmentLocalUri: String,
        r2ObjectKey: String,
        remoteUrl: String,
        thumbnailBase64: String,
        expectedSizeBytes: Long,
        onProgress: (Float) -> Unit
    ): File = withContext(Dispatchers.IO) {
        val chatDir = File(context.filesDir, "chat_downloads")
        chatDir.mkdirs()

        // Used only when the attachment name is blank. MimeTypeMap is tried first, then a few MIME
        // prefixes.
        fun preferredExtension(): String {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(attachmentMime) ?: when {
                attachmentMime.contains("pdf", true) -> "pdf"
                attachmentMime.startsWith("image/", true) -> "jpg"
                attachmentMime.startsWith("video/", true) -> "mp4"
                else -> "bin"
            }
        }

        // The fallback name is a fixed prefix plus the last six characters of messageId.
        val fallbackName = "EduPro_${messageId.takeLast(6)}.${preferredExtension()}"
        val rawName = attachmentName.ifBlank { fallbackName }
        val safeName = rawName.replace(Regex("[^a-zA-Z0-9._\\-\\u0600-\\u06FF]"), "_")
        val dest = File(chatDir, "${messageId}_$safeName")

        // إذا كان الملف موجوداً محلياً، ننسخه مباشرة مع تحديث نسبة التقدم
        if (attachmentLocalUri.isNotBlank()) {
            val localSrc = File(attachmentLocalUri)
            if (localSrc.exists() && localSrc.length() > 0L) {
                // coerceAtLeast prevents division by zero in the progress ratio.
                val totalBytes = localSrc.length().coerceAtLeast(1L)
                localSrc.inputStream().use { input ->
                    dest.outputStream().use { output ->
                        val buffer = ByteArray(8 * 1024)
                        var copied = 0L
                        onProgress(0.15f)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            copied += read
                            // Progress is clamped to 0.2–0.95, so the copy never reports
                            // completion itself. Example: 40 KB copied of 100 KB reports 0.4.
                            onProgress((copied.toFloat() / totalBytes).coerceIn(0.2f, 0.95f))
                        }
                    }
                }
                delay(180)
                // The public copy uses the unsanitized rawName as its display name; the private
                // file keeps the sanitized one.
                exportToPublicDownloadsIfPossible(context, rawName, attachmentMime, dest)
                onProgress(1f)
                return@withContext dest
            }
        }

        // فك محتوى المرفق من حقل Base64 المرفق بالرسالة
        if (thumbnailBase64.isNotBlank()) {
            // Progress here moves in fixed steps with short pauses rather than tracking bytes. If
            // decoding fails or is empty, control falls through to the IOException.
            val bytes = decodeFilePayloadBase64(thumbnailBase64)
            if (bytes != null && bytes.isNotEmpty()) {
                onProgress(0.35f)
                delay(160)
                onProgress(0.75f)
                
                dest.writeBytes(bytes)
                delay(120)
                
                // A blank MIME is replaced before export, matching the default inside the export
                // function.
                val mime = if (attachmentMime.isBlank()) "application/octet-stream" else attachmentMime
                exportToPublicDownloadsIfPossible(context, rawName, mime, dest)
                onProgress(1f)
                return@withContext dest
            }
        }

        // لا يوجد مصدر متاح للمرفق
        throw IOException("تعذر تحميل المرفق الأصلي، حاول مرة أخرى")
    }

    private fun exportToPublicDownloadsIfPossible(
        context: Context,
        displayName: String,
        mimeType: String,
        sourceFile: File
    ) {
        // The MediaStore.Downloads collection exists only from API 29, so older devices skip
        // export entirely.
        if (Build.VERSION.SDK_INT < 29) return

        // Every failure is swallowed, so the download result never depends on whether the public
        // copy succeeded.
        runCatching {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, displayName)
                put(MediaStore.Downloads.MIME_TYPE, mimeType.ifBlank { "application/octet-stream" })
                // Places the copy in a fixed subfolder of the public Downloads directory.
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/EduPro")
                // IS_PENDING 1 hides the entry from other apps while bytes are written; it is
                // cleared to 0 once the copy finishes.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            // If insert returns null, the function returns without copying.
            val uri = resolver.insert(collection, values) ?: return
            resolver.openOutputStream(uri)?.use { output ->
                sourceFile.inputStream().use { input -> input.copyTo(output) }
            }
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
    }
}
