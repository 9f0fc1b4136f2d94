package com.telberel.mydasma

/**
 * Accent roles visible only within this file, in declaration order.
 */
private enum class CitizenAccent { PRIMARY, SECONDARY, TERTIARY, SUCCESS, WARNING, INFO, ATTENTION, ERROR }
