package com.restaurant.kitchen

/**
 * Only a user whose role is "kitchen" may use the app.
 */
data class User(val name: String, val role: String)
