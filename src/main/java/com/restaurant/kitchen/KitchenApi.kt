/*
 * Declares the Retrofit endpoints as suspend calls for login, fetching kitchen orders and patching
 * one order's status by id; each returns a raw Response, so callers check isSuccessful and the
 * body themselves.
 */
package com.restaurant.kitchen

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface KitchenApi {

    // Auth
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    // Kitchen orders
    @GET("kitchen/orders")
    suspend fun getKitchenOrders(): Response<ApiResponse<List<OrderItem>>>

    // Update order status
    @PATCH("kitchen/orders/{id}/status")
    suspend fun updateStatus(
        @Path("id") id: Int,
        @Body status: StatusUpdate
    ): Response<ApiResponse<Any>>
}
