/*
 * Maps a tap's x position to the candle slot under it and stores that index as the selection.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.example.data.model.CandleStick

suspend fun PressGestureScope.selectCandleAt(
    pointerInputScope: PointerInputScope,
    candles: List<CandleStick>,
    selectedCandleIndex: MutableState<Int?>,
    offset: Offset
) {
    val chartPaddingHorizontal = 65.dp.toPx()
    // The floor keeps slot widths positive on very narrow layouts.
    val chartWidth = (pointerInputScope.size.width.toFloat() - chartPaddingHorizontal).coerceAtLeast(10f)
    val candleW = chartWidth / candles.size
    val tappedX = offset.x
    // E.g. 50 candles in 500px give 10px slots, so x=237 picks 23; taps beyond either end clamp to
    // the first or last candle.
    val index = (tappedX / candleW).toInt().coerceIn(0, candles.size - 1)
    selectedCandleIndex.value = index
}
