/*
 * Tracks a location field's typed query apart from its confirmed selection. edit drops the
 * selection unless the trimmed query still matches it ignoring case, or custom entry adopts the
 * trimmed query.
 */
package com.telberel.mydasma

data class CitizenLocationSearchState(val query: String, val selectedValue: String) {
    fun edit(value: String, allowCustomEntry: Boolean = false): CitizenLocationSearchState =
        copy(
            query = value,
            selectedValue = if (allowCustomEntry) value.trim() else selectedValue.takeIf { it.isNotBlank() && it.equals(value.trim(), ignoreCase = true) }.orEmpty()
        )

    /**
     * Rebuilds from an outside selection only when it differs, keeping the typed query.
     */
    fun synchronize(selection: String): CitizenLocationSearchState =
        if (selection == selectedValue) this else fromSelection(selection)

    companion object {
        fun fromSelection(value: String): CitizenLocationSearchState = CitizenLocationSearchState(value, value)
    }
}
