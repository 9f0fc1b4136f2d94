package com.telberel.mydasma

/**
 * Accent roles, in declaration order.
 */
internal enum class CitizenAccent { PRIMARY, SECONDARY, TERTIARY, SUCCESS, WARNING, INFO, ATTENTION, ERROR }
