/*
 * Fixes the six native route values, whose declaration order sets each ordinal.
 */
package com.telberel.mydasma

enum class CityPortalNativeRoute { SERVICES, SERVICE_REQUEST, COMPLAINT, REQUESTS, NEWS, EMERGENCY }
