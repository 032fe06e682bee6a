package com.example.ui.viewmodel

import com.example.util.FileStorageHelper
import com.example.util.PickedVaultFile

// Reads the picked image's local file as a base64 payload for upload.
internal fun loadImagePayload(picked: PickedVaultFile): String {
    // Any failure from the helper propagates; no fallback payload is returned.
    return FileStorageHelper.readFilePayloadBase64ForUpload(picked.localFilePath, true)
}
