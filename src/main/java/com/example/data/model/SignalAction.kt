/*
 * Defines the two trade directions, so a when expression needs only BUY and SELL to be exhaustive.
 */
package com.example.data.model

enum class SignalAction {
    BUY, SELL
}
