/*
 * Pairs a field code with its message for one reported problem.
 */
package com.telberel.mydasma

data class DocumentFlowValidationIssue(val field: String, val message: String)
