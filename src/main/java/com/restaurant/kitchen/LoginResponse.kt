/*
 * Login reply; message shows on failure, data carries user and token.
 */
package com.restaurant.kitchen

data class LoginResponse(val success: Boolean, val message: String, val data: LoginData?)
