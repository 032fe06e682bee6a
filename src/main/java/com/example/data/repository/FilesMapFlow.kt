/*
 * Turns a flow of Lib values into a flow of their file lists by wrapping each collector in
 * FilesMapCollector.
 */
package com.example.data.repository

import com.example.data.model.DriveFile
import kotlinx.coroutines.flow.Flow

class FilesMapFlow(
    private val source: Flow<GlassDriveRepository.Lib>
) : Flow<List<DriveFile>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<DriveFile>>) {
        // File lists arrive in the same order as source emits Lib values.
        source.collect(FilesMapCollector(collector))
    }
}
