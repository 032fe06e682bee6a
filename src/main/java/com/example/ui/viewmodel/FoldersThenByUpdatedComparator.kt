/*
 * Orders folders by a supplied comparator first, breaking its ties with the most recently updated
 * folder first.
 */
package com.example.ui.viewmodel

import com.example.data.model.DriveFolder
import com.example.data.model.Timestamp
import kotlin.comparisons.compareValues

internal class FoldersThenByUpdatedComparator(private val thenByDescending: Comparator<DriveFolder>) : Comparator<DriveFolder> {
    override fun compare(a: DriveFolder, b: DriveFolder): Int {
        val primary = thenByDescending.compare(a, b)
        if (primary != 0) return primary
        // The arguments are swapped to sort descending, and a missing updatedAt counts as
        // Timestamp(0, 0).
        return compareValues(
            b.updatedAt ?: Timestamp(0, 0),
            a.updatedAt ?: Timestamp(0, 0)
        )
    }
}
