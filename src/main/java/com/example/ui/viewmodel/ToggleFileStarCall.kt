/*
 * Sets a file's favorite flag through the repository, tagged as a file, to the value the caller
 * chooses.
 */
package com.example.ui.viewmodel

import com.example.data.model.DriveFile

class ToggleFileStarCall(private val viewModel: GlassDriveViewModel, private val file: DriveFile, private val nextFavorite: Boolean) {

    suspend operator fun invoke() {
        viewModel.repository.setFavorite(file.id, "file", nextFavorite)
    }
}
