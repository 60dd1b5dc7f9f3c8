/*
 * Generic reply envelope: a success flag, an optional message and an optional typed payload.
 */
package com.restaurant.kitchen

data class ApiResponse<T>(
    val success: Boolean = false,
    val message: String? = null,
    val data: T? = null,
)
