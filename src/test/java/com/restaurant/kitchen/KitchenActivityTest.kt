/*
 * Drives the kitchen screen under Robolectric against TestBackend's in-process server, whose data
 * file each test resets and edits to shape what the next poll returns. setUp resets the data,
 * signs the client in and waits for the three seed orders to render. Each test then clicks rows or
 * the detail button and advances the main looper's clock to trigger polls. It checks the views,
 * toasts, vibration, speech and the data file. Responses arrive asynchronously, so every check
 * that depends on a request goes through awaitMain.
 */
package com.restaurant.kitchen

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.RingtoneManager
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KitchenActivityTest {
    private lateinit var controller: ActivityController<KitchenActivity>
    private lateinit var activity: KitchenActivity

    @Before
    fun setUp() {
        TestBackend.reset()
        // Without a known token the backend answers every kitchen request with 401, so the first
        // load would show no orders.
        RetrofitClient.setToken(TestBackend.issueToken())
        controller = Robolectric.buildActivity(KitchenActivity::class.java).setup()
        activity = controller.get()
        // Waiting for both the count text and the rendered row count avoids asserting on a list
        // that is only half laid out.
        awaitMain { text(R.id.tvCount) == "3 orders" && activity.recyclerView.childCount == 3 }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility
    private fun row(position: Int) = activity.recyclerView.getChildAt(position)
    /**
     * This throws ClassCastException if the background is anything other than a ColorDrawable.
     */
    private fun color(view: View) = (view.background as ColorDrawable).color
    private fun button() = activity.findViewById<MaterialButton>(R.id.btnDetailAction)

    /** Lets the 10 s poll run and waits for the list it loads. */
    private fun poll(count: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        awaitMain { text(R.id.tvCount) == "$count orders" && activity.recyclerView.childCount == count }
    }

    /**
     * Collects the text of every TextView under a view, depth first in child order, so a row's
     * fields come out in layout order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun listShowsOpenOrdersNewestFirstWithBadges() {
        // The rows are expected in time order, 12:10 then 12:05 then 12:00, which differs from
        // number order, so sorting by order number would fail here.
        val expected = listOf(
            listOf("0102", "T/A", "COOKING", "12:10", "1 items") to "#f59e0b",
            listOf("0101", "5", "NEW", "12:05", "2 items") to "#ef4444",
            listOf("0103", "2", "READY", "12:00", "1 items") to "#10b981",
        )
        expected.forEachIndexed { position, (fields, badge) ->
            assertEquals(fields, texts(row(position)))
            assertEquals(Color.parseColor(badge), color(row(position).findViewById(R.id.tvStatus)))
        }
    }

    @Test
    fun tappingARowShowsItsDetailAndHighlightsIt() {
        // Row 1 is order 0101, the second newest.
        row(1).performClick()
        assertEquals(View.GONE, visibility(R.id.detailEmpty))
        assertEquals(View.VISIBLE, visibility(R.id.detailScroll))
        assertEquals("ORD-20261215-0101", text(R.id.tvDetailOrderNum))
        assertEquals("Table: 5", text(R.id.tvDetailTable))
        assertEquals("12:05", text(R.id.tvDetailTime))
        assertEquals(listOf("2x", "Paneer Tikka", "⚠️ Less spicy", "4x", "Butter Naan"),
            texts(activity.findViewById(R.id.detailItemsList)))
        assertEquals("▶  START COOKING", button().text.toString())
        // The highlight is awaited rather than asserted at once, and row 0 must keep the default
        // colour, so only the tapped row changes.
        awaitMain { color(row(1)) == Color.parseColor("#334155") }
        assertEquals(Color.parseColor("#1e293b"), color(row(0)))
    }

    @Test
    fun detailShowsTakeawayAndHidesWhenTheOrderLeaves() {
        row(0).performClick()
        assertEquals("Table: Takeaway", text(R.id.tvDetailTable))
        row(2).performClick()
        assertEquals(listOf("3x", "Masala Dosa"), texts(activity.findViewById(R.id.detailItemsList)))
        // "served" is not an open status, so the next poll returns two orders and the open detail
        // must clear.
        TestBackend.edit { TestBackend.order(it, 103).addProperty("status", "served") }
        poll(2)
        assertNull(activity.selectedOrder)
        assertEquals(View.VISIBLE, visibility(R.id.detailEmpty))
        assertEquals(View.GONE, visibility(R.id.detailScroll))
    }

    @Test
    fun startCookingThenMarkReady() {
        row(1).performClick()
        // The first click should move the pending order to preparing and the second to ready,
        // after which the button is hidden.
        button().performClick()
        awaitMain { button().text.toString() == "✓  MARK READY" }
        assertEquals("✓ Updated!", ShadowToast.getTextOfLatestToast())
        assertEquals("preparing", TestBackend.order(101)["status"].asString)
        button().performClick()
        awaitMain { button().visibility == View.GONE }
        assertEquals("ready", TestBackend.order(101)["status"].asString)

        row(0).performClick()
        // The backend never issued this token and answers with 401, so the click must show the
        // error toast and leave order 102 at preparing.
        RetrofitClient.setToken("expired")
        button().performClick()
        awaitMain { ShadowToast.getTextOfLatestToast() == "Error updating" }
        assertEquals("preparing", TestBackend.order(102)["status"].asString)
    }

    @Test
    fun pollKeepsTheScrollPosition() {
        // Thirty copies of order 101, with ids 200 to 229, make 33 rows, which is enough to
        // scroll.
        TestBackend.edit { data ->
            repeat(30) {
                data["orders"].asJsonArray.add(TestBackend.order(data, 101).deepCopy().apply { addProperty("id", 200 + it) })
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        awaitMain { text(R.id.tvCount) == "33 orders" }
        activity.recyclerView.scrollToPosition(32)
        shadowOf(Looper.getMainLooper()).idle()
        val layout = activity.recyclerView.layoutManager as LinearLayoutManager
        val first = layout.findFirstVisibleItemPosition()
        assertTrue(first > 0)
        TestBackend.edit { TestBackend.order(it, 102).addProperty("status", "served") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        awaitMain { text(R.id.tvCount) == "32 orders" }
        // Order 102 is the newest, so it sits at row 0 above the visible rows. Removing it shifts
        // every later row up by one, hence first - 1 as the lower bound.
        assertTrue(layout.findFirstVisibleItemPosition() >= first - 1)
    }

    @Test
    fun newOrderAtThePollAlerts() {
        assertNull(ShadowToast.getLatestToast())
        // Registering the alarm ringtone's URI lets a player prepare it. MediaInfo(5000, 0) gives
        // a 5 s clip with no preparation delay, and EMULATE makes calls made in the wrong state
        // react as a real MediaPlayer would.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(5000, 0))
        ShadowMediaPlayer.setCreateListener { _, player ->
            player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        }
        // A fourth pending order at table 9 is what the next poll must announce.
        TestBackend.edit { data ->
            data["orders"].asJsonArray.add(JsonParser.parseString(
                """{"id": 104, "order_number": "ORD-20261215-0104", "table_number": "9", "status": "pending",
                   "created_at": "2026-12-15T12:20:00", "items": []}"""))
        }
        poll(4)
        assertEquals("🔔 NEW ORDER!", ShadowToast.getTextOfLatestToast())
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The pattern alternates wait and vibrate times in ms: no initial wait, then three 500 ms
        // pulses separated by 200 ms gaps.
        assertTrue(shadowOf(vibrator).pattern.contentEquals(longArrayOf(0, 500, 200, 500, 200, 500)))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("New order from Table 9", tts.lastSpokenText)
        // Destroying the activity and idling a further 3 s runs any work still queued on the main
        // looper inside this test.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    @Test
    fun logOutClearsTheSessionAndFinishes() {
        val prefs = activity.getSharedPreferences("kitchen", Context.MODE_PRIVATE)
        // Seeding two keys makes the empty check meaningful, because logout must remove them and
        // not merely find nothing.
        prefs.edit().putString("token", "t").putString("user_name", "Ravi Kumar").commit()
        activity.findViewById<View>(R.id.btnLogout).performClick()
        assertTrue(prefs.all.isEmpty())
        assertTrue(activity.isFinishing)
    }
}
