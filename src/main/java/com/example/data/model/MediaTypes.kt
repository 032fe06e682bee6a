package com.example.data.model

private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif")
private val VIDEO_EXTENSIONS = setOf("mp4", "m4v", "mov", "3gp", "mkv", "webm", "avi")

/** True for an image/… mime type, or a file name with an image extension. */
fun isImageMedia(mime: String, name: String): Boolean =
    mime.startsWith("image/", ignoreCase = true) ||
        name.substringAfterLast('.', "").lowercase() in IMAGE_EXTENSIONS

/** True for a video/… mime type, or a file name with a video extension. */
fun isVideoMedia(mime: String, name: String): Boolean =
    mime.startsWith("video/", ignoreCase = true) ||
        name.substringAfterLast('.', "").lowercase() in VIDEO_EXTENSIONS
