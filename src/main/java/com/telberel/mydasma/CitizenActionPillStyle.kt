/*
 * The three visual styles an action pill can take.
 */
package com.telberel.mydasma

enum class CitizenActionPillStyle { Tonal, Outlined, Link }
