/*
 * Orders starred folders before unstarred ones by comparing the flags in swapped order.
 */
package com.example.ui.viewmodel

import com.example.data.model.DriveFolder
import kotlin.comparisons.compareValues

internal class StarredDescendingComparator() : Comparator<DriveFolder> {
    override fun compare(a: DriveFolder, b: DriveFolder): Int = compareValues(b.isStarred, a.isStarred)
}
