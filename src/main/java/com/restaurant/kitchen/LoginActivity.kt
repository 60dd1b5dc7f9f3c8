/*
 * Signs kitchen staff in and then opens KitchenActivity. A token already saved in the "kitchen"
 * preferences skips the form entirely. Otherwise the button handler checks the input and calls
 * login inside lifecycleScope. It rejects any role other than "kitchen", then stores the token and
 * user name before leaving. RetrofitClient always gets the token before KitchenActivity starts.
 */
package com.restaurant.kitchen

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Already logged in?
        val prefs = getSharedPreferences("kitchen", MODE_PRIVATE)
        val token = prefs.getString("token", "") ?: ""
        // Only a non-empty stored token counts; it goes to RetrofitClient first, and the early
        // return means setContentView and the form are never set up.
        if (token.isNotEmpty()) {
            RetrofitClient.setToken(token)
            startActivity(Intent(this, KitchenActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_login)

        val etUsername = findViewById<EditText>(R.id.etUsername)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnLogin = findViewById<Button>(R.id.btnLogin)

        btnLogin.setOnClickListener {
            val username = etUsername.text.toString().trim()
            val password = etPassword.text.toString().trim()
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Enter username and password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The button stays disabled until the request ends, so repeated taps cannot start
            // parallel logins.
            btnLogin.isEnabled = false
            btnLogin.text = "Signing in..."

            lifecycleScope.launch {
                try {
                    val res = RetrofitClient.api.login(LoginRequest(username, password))
                    val body = res.body()
                    if (res.isSuccessful && body?.success == true) {
                        val data = body.data!!
                        // The role is checked before anything is saved, so a non-kitchen account
                        // leaves no token behind; the early return skips the reset at the end,
                        // which is why the button is restored here.
                        if (data.user.role != "kitchen") {
                            Toast.makeText(this@LoginActivity,
                                "⚠️ Only kitchen staff can use this app",
                                Toast.LENGTH_LONG).show()
                            btnLogin.isEnabled = true
                            btnLogin.text = "Sign In"
                            return@launch
                        }
                        // The token is set on the client for this session and persisted, so the
                        // next launch takes the early path above.
                        RetrofitClient.setToken(data.token)
                        prefs.edit()
                            .putString("token", data.token)
                            .putString("user_name", data.user.name)
                            .apply()
                        startActivity(Intent(this@LoginActivity, KitchenActivity::class.java))
                        finish()
                    } else {
                        Toast.makeText(this@LoginActivity,
                            body?.message ?: "Login failed",
                            Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@LoginActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
                // This runs after a rejected response or an exception, re-enabling the form for
                // another try; on success it also runs, but finish() has already been called.
                btnLogin.isEnabled = true
                btnLogin.text = "Sign In"
            }
        }
    }
}
