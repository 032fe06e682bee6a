/*
 * Lists the offline filter choices, each constant carrying its displayed Arabic caption.
 */
package com.example.ui.drive

enum class OfflineFilterTab(val label: String) {
    ALL("الكل"),
    IMAGES("صور"),
    DOCS("PDF ومستندات"),
    NOTES("ملاحظات")
}
