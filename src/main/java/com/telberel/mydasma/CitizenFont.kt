/*
 * Defines three named font choices: modern, rounded and classic.
 */
package com.telberel.mydasma

enum class CitizenFont { MODERN, ROUNDED, CLASSIC }
