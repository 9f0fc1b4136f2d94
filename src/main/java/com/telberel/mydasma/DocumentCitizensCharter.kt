/*
 * Holds a document's charter details; text fields default to empty and the step count to zero.
 */
package com.telberel.mydasma

data class DocumentCitizensCharter(
        val classification: String = "",
        val whoMayAvail: String = "",
        val reference: String = "",
        val stepCount: Int = 0,
        val complaintProcedure: String = "",
        val antiFixerNotice: String = "",
)
