/*
 * Turns each Lib value into its folders list and emits it downstream, with no filtering or
 * deduplication.
 */
package com.example.data.repository

import com.example.data.model.DriveFolder

class FoldersMapCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<DriveFolder>>
) : kotlinx.coroutines.flow.FlowCollector<GlassDriveRepository.Lib> {
    override suspend fun emit(value: GlassDriveRepository.Lib) {
        downstream.emit(value.folders)
    }
}
