/*
 * Turns a flow of Lib values into a flow of their folder lists by wrapping each collector in
 * FoldersMapCollector.
 */
package com.example.data.repository

import com.example.data.model.DriveFolder
import kotlinx.coroutines.flow.Flow

class FoldersMapFlow(
    private val source: Flow<GlassDriveRepository.Lib>
) : Flow<List<DriveFolder>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<DriveFolder>>) {
        // Folder lists arrive in the same order as source emits Lib values.
        source.collect(FoldersMapCollector(collector))
    }
}
