/*
 * Orders users by a wrapped comparator and breaks its ties by display name, ignoring letter case.
 */
package com.example.ui.viewmodel

import com.example.data.model.UserProfile

/**
 * This is an outer layer: whenever the wrapped comparator returns nonzero, that result wins.
 */
class AllUsersDisplayNameComparator(private val comparator: Comparator<UserProfile>) :
    Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int {
        val res = comparator.compare(a, b)
        // On a tie, orders by lowercased display name.
        return if (res != 0) res else compareValues(a.displayName.lowercase(), b.displayName.lowercase())
    }
}
