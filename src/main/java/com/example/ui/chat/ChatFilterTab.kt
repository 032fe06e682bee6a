package com.example.ui.chat

/** تبويبات تصفية قائمة المحادثات */
enum class ChatFilterTab(val label: String) {
    /**
     * Each label is the tab text users see, shown as written.
     */
    ALL("جميع المحادثات"),
    PINNED("المثبتة"),
    WITH_MEDIA("ملفات وصور")
}
