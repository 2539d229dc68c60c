/*
 * Pairs a subscription id with a label; data class equality compares both fields.
 */
package ru.jalrabex.messages.model

data class SimOption(
    val subscriptionId: Int,
    val label: String,
)
