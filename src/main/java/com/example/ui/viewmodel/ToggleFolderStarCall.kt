/*
 * Sets a folder's favorite flag through the repository, tagged as a folder, to the value the
 * caller chooses.
 */
package com.example.ui.viewmodel

import com.example.data.model.DriveFolder

class ToggleFolderStarCall(private val viewModel: GlassDriveViewModel, private val folder: DriveFolder, private val nextFavorite: Boolean) {

    suspend operator fun invoke() {
        viewModel.repository.setFavorite(folder.id, "folder", nextFavorite)
    }
}
