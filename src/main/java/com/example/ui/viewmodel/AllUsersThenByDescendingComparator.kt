package com.example.ui.viewmodel

import com.example.data.model.UserProfile

class AllUsersThenByDescendingComparator<T>(private val comparator: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val res = comparator.compare(a, b)
        // On a tie, admins come first: the swapped arguments sort true before false.
        return if (res != 0) res else compareValues((b as UserProfile).isAdmin, (a as UserProfile).isAdmin)
    }
}
