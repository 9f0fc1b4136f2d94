package com.telberel.mydasma

/**
 * Why a portal page could not be shown. The lowercase name is the CitizenPortalNetworkPolicy.text
 * key of the message shown for it.
 */
internal enum class CitizenPortalFailureKind { OFFLINE, NETWORK, SESSION, HTTP, TLS }
