/*
 * Lists the states a username availability check can report, from idle to a result.
 */
package com.example.data.model

enum class UsernameAvailability {
    IDLE,
    CHECKING,
    AVAILABLE,
    TAKEN,
    INVALID;
}
