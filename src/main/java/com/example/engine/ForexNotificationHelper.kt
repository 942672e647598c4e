/*
 * Builds and posts a high-importance Android notification for a trade signal, so callers only need
 * sendTradeSignalNotification. That method checks the runtime notification permission on Android
 * 13 and later and makes sure the channel exists by calling createNotificationChannel. It then
 * builds a tap intent, a title, a one-line message and an expanded text, each chosen by the
 * signal's status. The signal's id serves both as the PendingIntent request code and as the
 * notification id, so later alerts for the same signal replace the earlier one.
 */
package com.example.engine

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.example.MainActivity
import com.example.R
import com.example.data.model.SignalAction
import com.example.data.model.SignalStatus
import com.example.data.model.TradeSignal

object ForexNotificationHelper {
    /**
     * Used both to create the channel and by the Builder. On Android 8.0+ a notification posted to
     * a channel id that does not exist is not shown, so the two must match.
     */
    const val CHANNEL_ID = "forex_trade_signals_channel"
    private const val CHANNEL_NAME = "Forex Real-Time Trade Signals"
    private const val CHANNEL_DESC = "Instant notifications for high-confidence forex trade signals, TP/SL alerts, and pattern breakouts."

    /**
     * Create the Android Notification Channel (required for Android 8.0 Oreo and above).
     */
    fun createNotificationChannel(context: Context) {
        // Channels only exist from API 26. On older versions nothing is created, and the Builder's
        // priority and defaults decide how the alert behaves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
                description = CHANNEL_DESC
                enableLights(true)
                enableVibration(true)
                // The pattern is a delay followed by alternating on and off times in milliseconds:
                // start at once, vibrate 250, pause 150, vibrate 250.
                vibrationPattern = longArrayOf(0, 250, 150, 250)
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists does not reset the importance or
            // vibration a user has changed, which is why the send path can call this on every
            // notification.
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Sends a stylized notification of a trade signal.
     */
    fun sendTradeSignalNotification(context: Context, signal: TradeSignal) {
        // Check notification permissions (for Android 13/Tiramisu+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            // Without the grant the method returns silently, and nothing is queued or retried.
            if (!hasPermission) return
        }

        // Called on every send so the channel exists even if no caller created it earlier.
        createNotificationChannel(context)

        // Intent to open MainActivity
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets a non-Activity context start the activity, and CLEAR_TASK drops any
            // existing task so MainActivity starts fresh with these extras.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("SIGNAL_ID", signal.id)
            putExtra("SIGNAL_PAIR", signal.pair)
        }
        
        // The request code is the signal id, so each signal gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same signal notifies again, and
        // FLAG_IMMUTABLE declares mutability, which Android 12+ requires.
        val pendingIntent = PendingIntent.getActivity(
            context,
            signal.id.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val actionText = if (signal.action == SignalAction.BUY) "🟢 BUY" else "🔴 SELL"
        // Closed trades (TP1, TP2, SL) report the pips result, and any other status is treated as
        // a fresh entry alert showing direction and confidence. The plus sign is literal text on
        // target titles, while the stop-loss title shows pipsResult with whatever sign it holds.
        val title = when (signal.status) {
            SignalStatus.HIT_TP1 -> "🎯 TARGET 1 HIT: ${signal.pair} (+${signal.pipsResult} pips)!"
            SignalStatus.HIT_TP2 -> "🏆 TARGET 2 HIT: ${signal.pair} (+${signal.pipsResult} pips)!"
            SignalStatus.HIT_SL -> "🛡️ STOP LOSS HIT: ${signal.pair} (${signal.pipsResult} pips)"
            else -> "🚨 $actionText Signal: ${signal.pair} (${signal.confidence}% Confidence)"
        }

        val shortMessage = when (signal.status) {
            SignalStatus.HIT_TP1 -> "Exit Price: ${signal.exitPrice} | Gain: +${signal.pipsResult} pips locked in."
            SignalStatus.HIT_TP2 -> "Exit Price: ${signal.exitPrice} | Maximum profit: +${signal.pipsResult} pips!"
            SignalStatus.HIT_SL -> "Exit Price: ${signal.exitPrice} | SL executed to preserve trading capital."
            else -> "Entry: ${signal.entryPrice} | TP1: ${signal.takeProfit1} | SL: ${signal.stopLoss}"
        }

        // The expanded text is built per status. Indicator, analysis and catalyst lines are then
        // appended for every status when non-empty, and the catalyst line has no trailing newline
        // since it always comes last.
        val bigText = StringBuilder()
        when (signal.status) {
            SignalStatus.HIT_TP1, SignalStatus.HIT_TP2 -> {
                bigText.append("🎉 Trade Target Achieved: ${signal.pair}\n")
                bigText.append("💰 Pips Realized: +${signal.pipsResult} pips\n")
                bigText.append("🎯 Entry: ${signal.entryPrice} ➔ Exit: ${signal.exitPrice}\n")
                bigText.append("📊 Setup: ${signal.pattern}\n")
            }
            SignalStatus.HIT_SL -> {
                bigText.append("🛡️ Stop Loss Protected: ${signal.pair}\n")
                bigText.append("📉 Loss: ${signal.pipsResult} pips\n")
                bigText.append("🎯 Entry: ${signal.entryPrice} ➔ Exit: ${signal.exitPrice}\n")
            }
            else -> {
                bigText.append("⚡ Pattern: ${signal.pattern}\n")
                bigText.append("🎯 Entry Price: ${signal.entryPrice}\n")
                bigText.append("🏆 Take Profit 1: ${signal.takeProfit1} | TP 2: ${signal.takeProfit2}\n")
                bigText.append("🛡️ Stop Loss: ${signal.stopLoss} (Risk/Reward: ${signal.riskRewardRatio})\n")
            }
        }
        if (signal.technicalIndicators.isNotEmpty()) {
            bigText.append("📈 Indicators: ${signal.technicalIndicators}\n")
        }
        if (signal.analysisReason.isNotEmpty()) {
            bigText.append("📊 Analysis: ${signal.analysisReason}\n")
        }
        if (signal.newsCatalyst.isNotEmpty()) {
            bigText.append("📰 Catalyst: ${signal.newsCatalyst}")
        }

        // PRIORITY_HIGH and DEFAULT_ALL only take effect below Android 8.0; on newer versions the
        // channel's importance and vibration settings apply. Auto-cancel removes the notification
        // when it is tapped.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground) // Using app icon
            .setContentTitle(title)
            .setContentText(shortMessage)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText.toString()))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL) // Vibrates and beeps if not in silent mode

        try {
            with(NotificationManagerCompat.from(context)) {
                // This is the same id as the PendingIntent request code, so a new BUY alert for a
                // signal is replaced by that signal's TARGET 1 HIT alert instead of stacking.
                notify(signal.id.toInt(), builder.build())
            }
        } catch (e: SecurityException) {
            // Notification permission missing at runtime; the notification is skipped
        }
    }
}
