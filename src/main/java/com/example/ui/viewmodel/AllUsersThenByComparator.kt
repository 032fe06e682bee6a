package com.example.ui.viewmodel

import com.example.data.model.UserProfile

class AllUsersThenByComparator<T>(private val comparator: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val res = comparator.compare(a, b)
        // On a tie, orders by lowercased display name; elements that are not UserProfile throw
        // ClassCastException.
        return if (res != 0) res else compareValues((a as UserProfile).displayName.lowercase(), (b as UserProfile).displayName.lowercase())
    }
}
