/*
 * Validation problems an account form can report, in declaration order.
 */
package com.telberel.mydasma

enum class CitizenAccountFormIssue { EMAIL, PASSWORD_STRENGTH, PASSWORD_CONFIRMATION, PRIVACY }
