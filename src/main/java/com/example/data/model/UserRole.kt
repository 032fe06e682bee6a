/*
 * Maps stored role keys to roles, each with an Arabic display label.
 */
package com.example.data.model

enum class UserRole(val key: String, val labelAr: String) {
    ADMIN("admin", "أدمن"),
    MODERATOR("moderator", "مشرف"),
    EDITOR("editor", "محرر"),
    MEMBER("member", "عضو"),
    USER("user", "مستخدم بدون صلاحيات");

    companion object {
        /**
         * The match is exact and case-sensitive, so "Admin" or any unknown key gives USER.
         */
        fun fromKey(key: String): UserRole = entries.find { it.key == key } ?: USER
    }
}
