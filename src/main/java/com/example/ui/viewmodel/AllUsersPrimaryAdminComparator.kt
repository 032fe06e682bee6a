/*
 * Compares user profiles by the primary-admin flag in reverse, so true sorts before false, and
 * equal flags give zero.
 */
package com.example.ui.viewmodel

import com.example.data.model.UserProfile

internal class AllUsersPrimaryAdminComparator : Comparator<UserProfile> {
    // Primary admins first
    override fun compare(a: UserProfile, b: UserProfile): Int =
        compareValues(b.isPrimaryAdmin, a.isPrimaryAdmin)
}
