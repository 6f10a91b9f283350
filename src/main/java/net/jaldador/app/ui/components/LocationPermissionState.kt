/*
 * Lists location permission states, from not requested through the coarse and precise levels, plus
 * CHECKING.
 */
package net.jaldador.app.ui.components

enum class LocationPermissionState {
    NOT_REQUESTED,
    DENIED,
    COARSE_ONLY,
    PRECISE_WHEN_IN_USE,
    PRECISE_ALWAYS,
    CHECKING
}
