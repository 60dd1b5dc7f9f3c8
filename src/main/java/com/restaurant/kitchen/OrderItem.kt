/*
 * One kitchen order; the list adapter shows order_number's last four characters and created_at's
 * indices 11 to 15 as the time.
 */
package com.restaurant.kitchen

data class OrderItem(
    val id: Int = 0,
    val order_number: String = "",
    val table_number: String? = null,
    val total: Double = 0.0,
    val status: String = "",
    val items: List<OrderLineItem>? = null,
    val created_at: String? = null,
    val customer_name: String? = null,
)
