/*
 * Turns each Lib value into its files list and emits it downstream, with no filtering or
 * deduplication.
 */
package com.example.data.repository

import com.example.data.model.DriveFile

class FilesMapCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<DriveFile>>
) : kotlinx.coroutines.flow.FlowCollector<GlassDriveRepository.Lib> {
    override suspend fun emit(value: GlassDriveRepository.Lib) {
        downstream.emit(value.files)
    }
}
