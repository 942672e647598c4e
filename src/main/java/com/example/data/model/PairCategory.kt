/*
 * Defines five pair categories as plain constants that carry no data or behaviour.
 */
package com.example.data.model

enum class PairCategory {
    MAJOR, COMMODITY, CRYPTO, MINOR, CROSS
}
