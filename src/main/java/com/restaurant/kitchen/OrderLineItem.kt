package com.restaurant.kitchen

/**
 * One line of an order. special_instructions is shown only when not empty.
 */
data class OrderLineItem(
    val name: String = "",
    val quantity: Int = 0,
    val special_instructions: String? = null,
)
