/*
 * Runs a kitchen display screen that polls for kitchen orders every 10 seconds, lists them, and
 * shows the selected order's items in a detail pane with a button that moves the order to its next
 * status. refreshRunnable calls loadOrders on the main-thread handler. loadOrders fetches through
 * RetrofitClient, rebuilds the list adapter, and then refreshes or hides the detail for
 * selectedOrder. When the fetched count rises above the previous count, notifyNewOrder vibrates,
 * plays the alarm ringtone for up to 3 seconds, speaks the table and shows a toast. updateStatus
 * sends a status change and then reloads, and onDestroy stops polling and releases the speech and
 * sound resources.
 */
package com.restaurant.kitchen

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import java.util.Locale

class KitchenActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    internal lateinit var recyclerView: RecyclerView
    private lateinit var tvCount: TextView
    private lateinit var btnLogout: MaterialButton
    private lateinit var detailEmpty: LinearLayout
    private lateinit var detailScroll: ScrollView
    private lateinit var tvDetailOrderNum: TextView
    private lateinit var tvDetailTable: TextView
    private lateinit var tvDetailTime: TextView
    private lateinit var detailItemsList: LinearLayout
    private lateinit var btnDetailAction: MaterialButton

    private val orders = mutableListOf<OrderItem>()
    /**
     * -1 means nothing has been fetched yet, so the first successful load only sets the baseline
     * and never alerts.
     */
    private var lastOrderCount = -1
    /**
     * Kept across reloads, and swapped for the fresh instance with the same id after each fetch.
     */
    internal var selectedOrder: OrderItem? = null

    private var tts: TextToSpeech? = null
    private var mediaPlayer: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private val refreshRunnable = object : Runnable {
        override fun run() {
            loadOrders()
            // Reschedules itself 10000 ms after each call. loadOrders returns before its request
            // finishes, so ticks do not wait for responses.
            handler.postDelayed(this, 10000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_kitchen)

        recyclerView = findViewById(R.id.rvOrders)
        tvCount = findViewById(R.id.tvCount)
        btnLogout = findViewById(R.id.btnLogout)
        detailEmpty = findViewById(R.id.detailEmpty)
        detailScroll = findViewById(R.id.detailScroll)
        tvDetailOrderNum = findViewById(R.id.tvDetailOrderNum)
        tvDetailTable = findViewById(R.id.tvDetailTable)
        tvDetailTime = findViewById(R.id.tvDetailTime)
        detailItemsList = findViewById(R.id.detailItemsList)
        btnDetailAction = findViewById(R.id.btnDetailAction)

        recyclerView.layoutManager = LinearLayoutManager(this)
        btnLogout.setOnClickListener {
            // Clears every value in the "kitchen" preferences before closing the screen.
            getSharedPreferences("kitchen", MODE_PRIVATE).edit().clear().apply()
            finish()
        }

        tts = TextToSpeech(this, this)
        // Runs the first load at once, and from then on every 10 seconds.
        handler.post(refreshRunnable)
    }

    override fun onInit(status: Int) {
        // If the engine fails to start, no language is set here.
        if (status == TextToSpeech.SUCCESS) tts?.language = Locale.US
    }

    internal fun loadOrders() {
        lifecycleScope.launch {
            try {
                val res = RetrofitClient.api.getKitchenOrders()
                if (res.isSuccessful && res.body()?.success == true) {
                    // Null data counts as an empty list, which makes the baseline 0.
                    val newOrders = res.body()!!.data ?: emptyList()
                    // Only counts are compared. Going from 5 to 6 orders alerts, but one order
                    // leaving while another arrives keeps 5 and stays silent. The alert names
                    // whichever order the server lists first.
                    if (lastOrderCount >= 0 && newOrders.size > lastOrderCount) {
                        notifyNewOrder(newOrders.firstOrNull())
                    }
                    lastOrderCount = newOrders.size
                    orders.clear()
                    orders.addAll(newOrders)
                    tvCount.text = "${orders.size} orders"
                    // swapAdapter keeps the laid-out rows, so the list keeps its scroll position.
                    recyclerView.swapAdapter(KOTListAdapter(orders, selectedOrder) { order ->
                        selectedOrder = order
                        // A tap records the selection before drawing the detail, so later reloads
                        // can find it again by id.
                        showOrderDetail(order)
                        // Rebinds every row after a tap.
                        recyclerView.adapter?.notifyDataSetChanged()
                    }, false)
                    // Refresh detail if order still selected
                    selectedOrder?.let { sel ->
                        val updated = orders.find { it.id == sel.id }
                        // Shows the freshly fetched copy so status and items stay current. An
                        // order no longer returned closes the pane.
                        if (updated != null) {
                            selectedOrder = updated
                            showOrderDetail(updated)
                        } else {
                            hideDetail()
                        }
                    }
                }
            } catch (e: Exception) {
                // A failed request leaves the list, the count and the baseline unchanged, and the
                // next tick tries again.
                e.printStackTrace()
            }
        }
    }

    internal fun showOrderDetail(order: OrderItem) {
        detailEmpty.visibility = View.GONE
        detailScroll.visibility = View.VISIBLE
        tvDetailOrderNum.text = order.order_number
        tvDetailTable.text = "Table: ${order.table_number ?: "Takeaway"}"
        // Takes characters 11 through 15. For a timestamp like yyyy-MM-ddTHH:mm:ss that is HH:mm.
        // A null timestamp shows nothing.
        tvDetailTime.text = order.created_at?.substring(11, 16) ?: ""

        // Clears the old rows first, so each refresh redraws the items instead of adding to them.
        detailItemsList.removeAllViews()
        order.items?.forEach { item ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // setPadding works in pixels, not dp.
                setPadding(0, 12, 0, 12)
            }
            val qty = TextView(this).apply {
                text = "${item.quantity}x"
                setTextColor(Color.parseColor("#fc8019"))
                textSize = 16f
                setPadding(0, 0, 24, 0)
                setTypeface(null, android.graphics.Typeface.BOLD)
            }
            val name = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            val nameTv = TextView(this).apply {
                text = item.name
                setTextColor(Color.WHITE)
                textSize = 15f
            }
            name.addView(nameTv)
            // The warning line is added only when instructions are non-null and non-empty.
            if (!item.special_instructions.isNullOrEmpty()) {
                name.addView(TextView(this).apply {
                    text = "⚠️ ${item.special_instructions}"
                    setTextColor(Color.parseColor("#f59e0b"))
                    textSize = 12f
                    setPadding(0, 4, 0, 0)
                })
            }
            row.addView(qty)
            row.addView(name)
            detailItemsList.addView(row)

            // Divider
            val divider = View(this).apply {
                // A full-width divider 1 pixel high follows every item, the last one included.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1
                )
                setBackgroundColor(Color.parseColor("#334155"))
            }
            detailItemsList.addView(divider)
        }

        // Action button
        when (order.status) {
            "pending" -> {
                // Status decides the next step. pending becomes preparing, preparing becomes
                // ready, and any other status hides the button. The listener is set again on each
                // call, so it always holds the order being shown.
                btnDetailAction.text = "▶  START COOKING"
                btnDetailAction.setBackgroundColor(Color.parseColor("#f59e0b"))
                btnDetailAction.visibility = View.VISIBLE
                btnDetailAction.setOnClickListener { updateStatus(order.id, "preparing") }
            }
            "preparing" -> {
                btnDetailAction.text = "✓  MARK READY"
                btnDetailAction.setBackgroundColor(Color.parseColor("#10b981"))
                btnDetailAction.visibility = View.VISIBLE
                btnDetailAction.setOnClickListener { updateStatus(order.id, "ready") }
            }
            else -> btnDetailAction.visibility = View.GONE
        }
    }

    private fun hideDetail() {
        // Clearing the selection stops later reloads from reopening the pane.
        selectedOrder = null
        detailEmpty.visibility = View.VISIBLE
        detailScroll.visibility = View.GONE
    }

    private fun notifyNewOrder(order: OrderItem?) {
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        vibrator?.let {
            // No initial delay, then three 500 ms pulses with 200 ms gaps, about 1900 ms in total.
            // The -1 means the pattern does not repeat.
            val pattern = longArrayOf(0, 500, 200, 500, 200, 500)
            it.vibrate(VibrationEffect.createWaveform(pattern, -1))
        }
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            // Releases any alarm still playing, so a burst of new orders never stacks players.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(this, uri)
            mediaPlayer?.start()
            val player = mediaPlayer
            // Cuts this alarm off after 3 s, unless a later alarm or onDestroy has replaced it.
            handler.postDelayed({
                // Compares identity with the captured player, so a delayed stop from an earlier
                // alarm leaves a newer one alone.
                if (mediaPlayer === player) {
                    mediaPlayer?.stop(); mediaPlayer?.release(); mediaPlayer = null
                }
            }, 3000)
        } catch (_: Exception) {}
        order?.let {
            val table = it.table_number ?: "Takeaway"
            // QUEUE_ADD speaks after any utterance already in progress. Orders without a table are
            // announced as Takeaway.
            tts?.speak("New order from Table $table", TextToSpeech.QUEUE_ADD, null, "new_order")
        }
        Toast.makeText(this, "🔔 NEW ORDER!", Toast.LENGTH_LONG).show()
    }

    private fun updateStatus(id: Int, status: String) {
        lifecycleScope.launch {
            try {
                val res = RetrofitClient.api.updateStatus(id, StatusUpdate(status))
                // Success needs both an HTTP success code and the body's success flag.
                val ok = res.isSuccessful && res.body()?.success == true
                Toast.makeText(this@KitchenActivity, if (ok) "✓ Updated!" else "Error updating",
                    Toast.LENGTH_SHORT).show()
                // Reloading makes the list and the detail button reflect the current status.
                loadOrders()
            } catch (e: Exception) {
                // When the call throws, no reload happens, and the next poll brings the list up to
                // date.
                Toast.makeText(this@KitchenActivity, "Error updating", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the polling runnable is removed here. A pending alarm cut-off may still run, but it
        // finds mediaPlayer null and does nothing.
        handler.removeCallbacks(refreshRunnable)
        tts?.shutdown()
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
