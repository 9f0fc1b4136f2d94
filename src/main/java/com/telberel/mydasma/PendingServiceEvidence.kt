/*
 * Records the URIs chosen for one requirement of a service, scoped by owner, barangay and catalog
 * version, and round-trips them through a JSON string. encode and decode share the same keys, with
 * catalogVersion stored as "version" and serviceCode stored as "service".
 */
package com.telberel.mydasma

import org.json.JSONArray
import org.json.JSONObject

internal data class PendingServiceEvidence(
    val owner: String,
    val barangay: String,
    val catalogVersion: String,
    val serviceCode: String,
    val requirementCode: String,
    val uris: List<String> = emptyList()
) {
    fun encode(): String = JSONObject()
        .put("owner", owner)
        .put("barangay", barangay)
        .put("version", catalogVersion)
        .put("service", serviceCode)
        .put("requirement", requirementCode)
        .put("uris", JSONArray(uris))
        .toString()

    /**
     * True only when all four scope values match and a requirement code is present; the
     * requirement code itself and the URIs are not compared.
     */
    fun matches(
        owner: String,
        barangay: String,
        version: String,
        serviceCode: String
    ): Boolean = this.owner == owner &&
        this.barangay == barangay &&
        this.catalogVersion == version &&
        this.serviceCode == serviceCode &&
        requirementCode.isNotBlank()

    companion object {
        // Any missing key or malformed JSON returns null instead of throwing.
        fun decode(raw: String): PendingServiceEvidence? = runCatching {
            val value = JSONObject(raw)
            val array = value.getJSONArray("uris")
            PendingServiceEvidence(
                owner = value.getString("owner"),
                barangay = value.getString("barangay"),
                catalogVersion = value.getString("version"),
                serviceCode = value.getString("service"),
                requirementCode = value.getString("requirement"),
                uris = List(array.length()) { index -> array.getString(index) }
            )
        }.getOrNull()
    }
}
