package com.example.ui.viewmodel

/** Filter chips of the drive screen; the screen keeps the items of the selected kind. */
enum class DriveFilter(val label: String) {
    ALL("الكل"),
    FOLDERS("مجلدات"),
    IMAGES("صور"),
    DOCS("ملفات"),
    LINKS("روابط"),
    NOTES("ملاحظات")
}
