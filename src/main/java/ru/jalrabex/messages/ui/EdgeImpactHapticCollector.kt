/*
 * Resets the haptic connection each time the collected flow emits false; true emissions do
 * nothing.
 */
package ru.jalrabex.messages.ui

import kotlinx.coroutines.flow.FlowCollector

internal class EdgeImpactHapticCollector(
    private val connection: EdgeImpactHapticConnection
) : FlowCollector<Boolean> {
    override suspend fun emit(tracking: Boolean) {
        if (!tracking) connection.reset()
    }
}
