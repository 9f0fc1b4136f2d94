/*
 * Keeps a fixed table of status, sync, draft and update strings, each key mapped to an English and
 * a Filipino wording, and returns one of the two based on a language tag. The table is private and
 * only read here, so keys and text are the only ways in. Because linkedMapOf keeps insertion
 * order, the keys property lists entries in the order they are declared. Callers must pass a key
 * that exists in the table, because text rejects any other key instead of returning a fallback
 * string.
 */
package com.telberel.mydasma

internal object NativeStatusMessages {
    /**
     * Each value is a Pair whose first item is English and second item is Filipino, and text
     * depends on that order. If a key were repeated, the later wording would replace the earlier
     * one while keeping the first position.
     */
    private val messages = linkedMapOf(
        "saved_sync_pending" to (
            "Saved. This list will update when your connection returns." to
                "Na-save na. Maa-update ang listahang ito kapag bumalik ang koneksiyon."
        ),
        "connecting" to ("Connecting to MyGenTri…" to "Kumokonekta sa MyGenTri…"),
        "loading_live" to ("Loading your live account data." to "Kinukuha ang pinakabagong data ng iyong account."),
        "account_sync_unavailable" to ("Account sync is temporarily unavailable." to "Pansamantalang hindi available ang pag-sync ng account."),
        "load_failed" to ("Your account data could not be loaded." to "Hindi makuha ang data ng iyong account."),
        "try_again" to ("Try again" to "Subukan ulit"),
        "sign_out" to ("Sign out" to "Mag-sign out"),
        "account_sync_recovery" to (
            "You are still signed in. Try again when connected; saved requests remain on the server." to
                "Naka-sign in ka pa rin. Subukan ulit kapag may koneksiyon; nasa server pa rin ang mga na-save na request."
        ),
        "portal_reopen" to (
            "Open the form again from your account to continue securely." to
                "Buksan ulit ang form mula sa iyong account upang ligtas na magpatuloy."
        ),
        "portal_back" to ("Back" to "Bumalik"),
        "portal_blocked" to (
            "This page cannot be opened in the secure form window." to
                "Hindi mabubuksan ang pahinang ito sa ligtas na form window."
        ),
        "portal_leave_title" to ("Leave this form?" to "Aalis sa form na ito?"),
        "portal_leave_message" to (
            "Unsent text is kept securely on this phone for up to 24 hours. Selected evidence files must be attached again." to
                "Ligtas na itinatago sa teleponong ito ang hindi pa naipapasang text nang hanggang 24 oras. Kailangang ilakip ulit ang mga napiling evidence file."
        ),
        "keep_editing" to ("Keep editing" to "Magpatuloy sa pag-edit"),
        "leave" to ("Leave" to "Umalis"),
        "portal_restoring" to ("Checking your saved draft…" to "Sinusuri ang iyong na-save na draft…"),
        "portal_restore_title" to ("Restore your draft?" to "Ibalik ang iyong draft?"),
        "portal_restore_message" to (
            "A saved text draft is available for this account and form. Review it before submitting. Evidence files and security codes are not saved." to
                "May na-save na text draft para sa account at form na ito. Suriin ito bago ipasa. Hindi sine-save ang evidence files at security codes."
        ),
        "portal_reconcile_title" to (
            "Check the saved request first" to "Suriin muna ang na-save na request"
        ),
        "portal_reconcile_message" to (
            "The last submission may already be saved. Check your request history before trying again. This private text copy is retained for up to 24 hours and cannot be restored automatically." to
                "Maaaring na-save na ang huling submission. Suriin ang request history bago muling sumubok. Itinatago ang pribadong text copy na ito nang hanggang 24 oras at hindi ito awtomatikong ibabalik."
        ),
        "view_saved_text" to ("View saved text" to "Tingnan ang na-save na text"),
        "restore" to ("Restore draft" to "Ibalik ang draft"),
        "discard" to ("Discard draft" to "Alisin ang draft"),
        "public_feed_retry" to (
            "More records could not be loaded. Your current list is still available; try again when connected." to
                "Hindi makuha ang mga karagdagang record. Available pa rin ang kasalukuyang listahan; subukan ulit kapag may koneksiyon."
        ),
        "loaded_records" to ("Loaded records" to "Mga nakuhang record"),
        "matching_records" to ("Matching records" to "Mga tugmang record"),
        "last_sync" to ("Last successful sync" to "Huling matagumpay na pag-sync"),
        "sync_pending" to ("Waiting to sync" to "Naghihintay na ma-sync"),
        "saved_copy" to ("Saved copy" to "Na-save na kopya"),
        "update_available" to (
            "An app update is available." to
                "May available na update ng app."
        ),
        "update_required" to (
            "Update this app to continue securely. Your saved drafts remain on this device." to
                "I-update ang app upang ligtas na magpatuloy. Mananatili sa device ang iyong mga na-save na draft."
        )
    )

    /**
     * Each access copies the keys into a new set, which keeps declaration order. Callers cannot
     * change the table through it, and later reads are not affected by changes to a set already
     * returned.
     */
    internal val keys: Set<String>
        get() = messages.keys.toSet()

    /**
     * The language check ignores case. An empty tag or any tag other than fil or tl falls back to
     * English.
     */
    fun text(language: String, key: String): String {
        // An unknown key throws IllegalArgumentException with the key in the message, so a
        // misspelled key fails at the call instead of showing empty text.
        val pair = requireNotNull(messages[key]) { "Unknown native status message key: $key" }
        // Reduce tags like "fil-PH" or "tl_PH" to their base language code.
        val normalized = language.substringBefore('-').substringBefore('_').lowercase()
        // Examples: "fil-PH" becomes "fil" and gets Filipino; "TL_ph" becomes "tl" and gets
        // Filipino; "en-US" becomes "en" and gets English; "filipino" stays whole and gets
        // English.
        return if (normalized == "fil" || normalized == "tl") pair.second else pair.first
    }
}
