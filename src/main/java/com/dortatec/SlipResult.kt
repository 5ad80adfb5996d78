/*
 * Holds one slip id with an optional amount, recipient or error.
 */
package com.dortatec

data class SlipResult(
    val slipId: String,
    val amount: String? = null,
    val recipient: String? = null,
    val error: String? = null
)
