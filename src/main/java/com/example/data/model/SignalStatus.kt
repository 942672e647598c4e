/*
 * Defines five status constants, with ACTIVE first at ordinal 0 and CLOSED last.
 */
package com.example.data.model

enum class SignalStatus {
    ACTIVE, HIT_TP1, HIT_TP2, HIT_SL, CLOSED
}
