/*
 * Turns any flow into one emitting Unit per source value; each collect runs the source again
 * through UnitSignalCollector.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UnitSignalFlow<T>(
    private val source: Flow<T>
) : Flow<Unit> {

    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(UnitSignalCollector(collector))
    }
}
