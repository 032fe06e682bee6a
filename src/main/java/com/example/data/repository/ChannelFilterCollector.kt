/*
 * Forwards to the downstream collector only the strings exactly equal to channelId and drops every
 * other value.
 */
package com.example.data.repository

class ChannelFilterCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
    private val channelId: String
) : kotlinx.coroutines.flow.FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Comparison uses string equality, so case or whitespace differences drop the value.
        if (value == channelId) downstream.emit(value)
    }
}
