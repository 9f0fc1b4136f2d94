package com.telberel.mydasma

/**
 * Which form the guest account screen opens on. The root holds it as a nullable state: null keeps
 * the guest home showing.
 */
internal enum class GuestAuthMode { SIGN_IN, REGISTER }
