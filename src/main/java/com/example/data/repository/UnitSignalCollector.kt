/*
 * Replaces each upstream value with Unit, so downstream learns only that a value arrived.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.FlowCollector

class UnitSignalCollector<T>(
    private val downstream: FlowCollector<Unit>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        downstream.emit(Unit)
    }
}
