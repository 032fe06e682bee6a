/*
 * Wraps a user comparator so that users it ranks equal are ordered with admins first.
 */
package com.example.ui.viewmodel

import com.example.data.model.UserProfile

class AllUsersAdminFirstComparator(private val comparator: Comparator<UserProfile>) :
    Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int {
        val res = comparator.compare(a, b)
        // Arguments are reversed so true sorts first: an admin a against a non-admin b gives a
        // negative result.
        return if (res != 0) res else compareValues(b.isAdmin, a.isAdmin)
    }
}
