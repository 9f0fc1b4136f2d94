/*
 * Describes a published release by code and name, with an optional minimum supported code.
 */
package com.telberel.mydasma

data class PublishedRelease(val code: Int, val name: String, val minimumSupportedCode: Int? = null)
