/*
 * Models a user's geolocated alert, with its status parsed from a lowercase string.
 */
package net.jaldador.app.models

import java.util.Date

data class Alert(
    val id: Int,
    val userId: Int,
    val latitude: Double,
    val longitude: Double,
    val status: Status,
    val createdAt: Date
) {
    enum class Status(val value: String) {
        PENDING("pending"),
        SENT("sent"),
        RECEIVED("received"),
        TREATED("treated");
        companion object {
            fun fromString(value: String): Status {
                // Unknown or differently cased strings fall back to PENDING instead of throwing.
                return values().find { it.value == value } ?: PENDING
            }
        }
    }
}
