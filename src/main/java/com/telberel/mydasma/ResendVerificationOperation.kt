package com.telberel.mydasma

/**
 * The request runResendVerification sends from the home's verification card: the server mails the
 * verification link again and its answer becomes the notice.
 */
internal fun resendVerificationOperation(api: ApiClient): suspend (String) -> String? = { token -> resendVerificationCode(api, token) }
