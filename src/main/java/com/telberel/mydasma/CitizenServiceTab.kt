/*
 * Three citizen tabs, each with a route key, a visible label and a longer spoken label.
 */
package com.telberel.mydasma

internal enum class CitizenServiceTab(val route: String, val label: String, val spokenLabel: String) {
    SERVICE("Services", "Service", "Service and document requests"),
    COMPLAINT("Complaint", "Complaint", "Complaint request"),
    REQUESTS("Requests", "My Requests", "My submitted requests")
}
