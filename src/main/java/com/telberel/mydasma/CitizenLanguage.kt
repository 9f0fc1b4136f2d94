/*
 * Language choices for the citizen app, each tied to a locale tag.
 */
package com.telberel.mydasma

enum class CitizenLanguage(val tag: String) { SYSTEM(""), FILIPINO("fil"), ENGLISH("en") }
