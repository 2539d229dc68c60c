/*
 * Reports the first moment a scroll gesture reaches an edge. The gesture must have moved at least
 * minimumTravelPx, and it fires at most once until reset.
 */
package ru.jalrabex.messages.ui

import kotlin.math.abs

class EdgeImpactDetector(private val minimumTravelPx: Float = 0.5f) {
    private var traveledPx = 0f
    private var impactSent = false

    fun onPostScroll(consumedY: Float, availableY: Float): Boolean {
        traveledPx += abs(consumedY)
        // For example, two calls that each consume 0.3 px with 5 px still available return false
        // and then true. After that, calls return false until reset.
        if (impactSent || traveledPx < minimumTravelPx || abs(availableY) <= 0f) return false
        impactSent = true
        return true
    }

    fun reset() {
        traveledPx = 0f
        impactSent = false
    }
}
