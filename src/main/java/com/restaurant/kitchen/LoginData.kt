/*
 * Payload of a successful login: the signed-in user and their token.
 */
package com.restaurant.kitchen

data class LoginData(
    val user: User,
    val token: String,
)
