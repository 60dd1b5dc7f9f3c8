package com.restaurant.kitchen

/**
 * Body of kitchen/orders/{id}/status: "preparing" or "ready".
 */
data class StatusUpdate(val status: String)
