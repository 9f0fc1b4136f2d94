package com.telberel.mydasma

/**
 * Accent roles visible only within this file, in declaration order.
 */
internal enum class CitizenAccent { PRIMARY, SECONDARY, TERTIARY, SUCCESS, WARNING, INFO, ATTENTION, ERROR }
