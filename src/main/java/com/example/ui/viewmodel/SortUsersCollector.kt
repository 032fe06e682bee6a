/*
 * Sorts each emitted user list with a chain of comparators and forwards the result wrapped in
 * UiState.Success.
 */
package com.example.ui.viewmodel

import com.example.data.model.UiState
import com.example.data.model.UserProfile
import kotlinx.coroutines.flow.FlowCollector

class SortUsersCollector(private val downstream: FlowCollector<UiState<List<UserProfile>>>) : FlowCollector<List<UserProfile>> {
    override suspend fun emit(value: List<UserProfile>) {
        // Two descending keys, then one ascending key, as built for allUsersState
        val comparator = AllUsersPrimaryAdminComparator()
        val adminFirst = AllUsersAdminFirstComparator(comparator)
        // Each comparator takes the previous one as its argument; sortedWith is stable and returns
        // a new list, so users who tie on every key keep upstream order.
        val sorted = value.sortedWith(AllUsersDisplayNameComparator(adminFirst))
        downstream.emit(UiState.Success(sorted))
    }
}
