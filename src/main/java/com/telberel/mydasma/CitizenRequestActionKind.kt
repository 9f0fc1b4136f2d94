/*
 * Lists the request action kinds, each paired with its lowercase snake_case wire string, and maps
 * incoming strings back to a kind.
 */
package com.telberel.mydasma

enum class CitizenRequestActionKind(val wireValue: String) {
    WITHDRAW("withdraw"),
    UPLOAD_REQUIREMENTS("upload_requirements"),
    REPLY("reply"),
    ADD_INFORMATION("add_information"),
    CORRECT_AND_RESUBMIT("correct_and_resubmit"),
    APPEAL("appeal"),
    FOLLOW_UP("follow_up"),
    REOPEN("reopen"),
    ACCEPT_AND_CLOSE("accept_and_close"),
    STILL_UNRESOLVED("still_unresolved"),
    CHECK_STATUS("check_status");

    companion object {
        /**
         * Trims and lowercases the input before an exact match, so " Withdraw " gives WITHDRAW;
         * unknown or blank strings return null.
         */
        fun fromWire(value: String): CitizenRequestActionKind? {
            val normalized = value.trim().lowercase()
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
