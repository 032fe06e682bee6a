/*
 * Lists the favorites filter choices, each constant carrying its displayed Arabic caption.
 */
package com.example.ui.drive

enum class FavoritesFilterTab(val label: String) {
    ALL("الكل"),
    FOLDERS("مجلدات"),
    IMAGES("صور"),
    DOCS("ملفات وملاحظات")
}
