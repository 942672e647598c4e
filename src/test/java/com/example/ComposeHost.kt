package com.example

import android.content.ComponentName
import androidx.activity.ComponentActivity
import org.junit.rules.TestRule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule() launches androidx's ComponentActivity, which the app's manifest does not
 * declare (no manifest merge here): this rule, ordered before it, registers the activity.
 */
fun composeHost(): TestRule = TestRule { base, _ ->
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    base
}
