/*
 * Exposes the source flow narrowed to values equal to channelId, by wrapping each collector in
 * ChannelFilterCollector.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow

class ChannelFilterFlow(
    private val source: Flow<String>,
    private val channelId: String
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        // Every collect call starts a new collection of source.
        source.collect(ChannelFilterCollector(collector, channelId))
    }
}
