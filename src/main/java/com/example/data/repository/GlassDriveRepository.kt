package com.example.data.repository

/**
 * Base address of the app API, written without a trailing slash.
 */
const val API_BASE = "https://app-api.example/api"
