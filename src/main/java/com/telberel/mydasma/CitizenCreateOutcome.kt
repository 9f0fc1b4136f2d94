/*
 * Lists the three outcomes a citizen create attempt can end with.
 */
package com.telberel.mydasma

enum class CitizenCreateOutcome { CONFIRMED, REJECTED, UNCONFIRMED }
