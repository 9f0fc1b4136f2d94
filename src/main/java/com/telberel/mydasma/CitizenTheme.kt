/*
 * Three appearance choices for the citizen app: light, dark or system.
 */
package com.telberel.mydasma

enum class CitizenTheme { LIGHT, DARK, SYSTEM }
