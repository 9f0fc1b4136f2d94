/*
 * Server receipt states that submission reconciliation reads to choose its decision.
 */
package com.telberel.mydasma

internal enum class DocumentReceiptState { RECEIVED, NOT_RECEIVED, PROCESSING, CLOSED }
