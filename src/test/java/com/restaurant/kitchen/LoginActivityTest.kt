/*
 * Exercises the sign-in screen under Robolectric against TestBackend. Each test resets the data
 * file, then submits the form or seeds a saved token. It checks whether the activity finishes into
 * the kitchen screen, what it stores in the shared preferences and which toast it shows.
 * clientIsSignedIn calls the orders endpoint, which the backend refuses without a known token, to
 * prove the client received the new token.
 */
package com.restaurant.kitchen

import android.content.Context
import android.widget.Button
import android.widget.EditText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val prefs get() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("kitchen", Context.MODE_PRIVATE)

    @Before
    fun setUp() = TestBackend.reset()

    private fun submit(username: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etUsername).setText(username)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    private fun clientIsSignedIn() = runBlocking { RetrofitClient.api.getKitchenOrders().isSuccessful }

    private fun assertOpensKitchen(activity: LoginActivity) {
        assertTrue(activity.isFinishing)
        assertEquals(KitchenActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(clientIsSignedIn())
    }

    @Test
    fun kitchenUserSignsIn() {
        // The backend never issued this token, so a later success of clientIsSignedIn can only
        // come from the token this sign-in sets.
        RetrofitClient.setToken("stale")
        // Spaces around the username must not stop the sign-in.
        val activity = submit(" chef ", "chef123")
        awaitMain { activity.isFinishing }
        assertOpensKitchen(activity)
        assertTrue(prefs.getString("token", "")!!.isNotEmpty())
        assertEquals("Ravi Kumar", prefs.getString("user_name", null))
    }

    @Test
    fun savedSessionResumesWithoutTheForm() {
        prefs.edit().putString("token", TestBackend.issueToken()).commit()
        RetrofitClient.setToken("stale")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A null login button shows the form was never inflated, since a saved token must go
        // straight to the kitchen screen.
        assertNull(activity.findViewById(R.id.btnLogin))
        assertOpensKitchen(activity)
    }

    @Test
    fun failedSignInsStayOnTheForm() {
        fun assertStays(activity: LoginActivity, toast: String) {
            awaitMain { ShadowToast.getTextOfLatestToast() == toast }
            awaitMain { activity.findViewById<Button>(R.id.btnLogin).text == "Sign In" }
            assertFalse(activity.isFinishing)
            assertNull(prefs.getString("token", null))
        }
        // A blank password counts as empty, and the button must end up enabled so the user can
        // retry.
        val empty = submit("chef", " ")
        assertStays(empty, "Enter username and password")
        assertTrue(empty.findViewById<Button>(R.id.btnLogin).isEnabled)
        // This case is refused for its role, and the distinct toast tells it apart from bad
        // credentials.
        assertStays(submit("waiter", "waiter123"), "⚠️ Only kitchen staff can use this app")
        assertStays(submit("chef", "wrong"), "Invalid username or password")
        // With the port closed the connection fails, which must map to the network error toast and
        // not to invalid credentials.
        TestBackend.unreachable { assertStays(submit("chef", "chef123"), "Network error") }
    }
}
