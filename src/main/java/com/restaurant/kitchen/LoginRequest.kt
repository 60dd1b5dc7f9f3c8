package com.restaurant.kitchen

/**
 * Body of auth/login.
 */
data class LoginRequest(val username: String, val password: String)
