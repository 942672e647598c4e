/*
 * Draws one forex pair chip for a list index: a rounded box showing the pair's name and its signed
 * 24-hour change. The chip turns green when its id matches the current pair's, and tapping it
 * passes the pair to the view model's selectPair.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.ForexPair
import com.example.ui.ForexViewModel
import com.example.ui.theme.bearishRed
import com.example.ui.theme.borderStroke
import com.example.ui.theme.bullishGreen
import com.example.ui.theme.darkSurface
import com.example.ui.theme.textPrimary

class PairItemContent(
    private val items: List<ForexPair>,
    private val currentPair: ForexPair?,
    private val viewModel: ForexViewModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val pair = items[index]
        // Pairs are compared by id, not by object equality, and a null current pair leaves every
        // chip unselected.
        val isSelected = pair.id == currentPair?.id
        // Clip comes before background so the fill follows the 10dp corners, and clickable comes
        // before padding so the padded area also takes taps.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(if (isSelected) bullishGreen.copy(alpha = 0.2f) else darkSurface)
                .border(1.dp, if (isSelected) bullishGreen else borderStroke, RoundedCornerShape(10.dp))
                .clickable { viewModel.selectPair(pair) }
                .padding(horizontal = 14.dp, vertical = 8.dp)
        ) {
            Column {
                Text(
                    text = pair.displayName,
                    color = if (isSelected) bullishGreen else textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // Zero and positive changes get a plus sign and green, while negative values print
                // their own minus sign, so 1.2 shows as +1.2% and -0.35 shows as -0.35% in red.
                Text(
                    text = "${if (pair.change24hPercent >= 0) "+" else ""}${pair.change24hPercent}%",
                    color = if (pair.change24hPercent >= 0) bullishGreen else bearishRed,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
