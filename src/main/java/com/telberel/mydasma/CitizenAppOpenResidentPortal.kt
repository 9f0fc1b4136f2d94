package com.telberel.mydasma

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Fetches a one-use handoff for the portal form named by destination, leaves it for
 * CitizenPortalActivity and starts the activity. When the server no longer takes the access token
 * the activity is still started, without a ticket: it refreshes the session and asks for a fresh
 * entry itself.
 */
internal fun citizenAppOpenResidentPortal(
    context: Context,
    portalOpening: MutableState<Boolean>,
    portalIssue: MutableState<String?>,
    destination: String,
) {
    // One handoff at a time; a second tap while one is fetched does nothing.
    if (portalOpening.value) return
    val scope = (context as? LifecycleOwner)?.lifecycleScope ?: return
    val vault = SecureSessionStore(context.applicationContext)
    val session = vault.readSession()
    val owner = vault.sessionAccountId() ?: 0L
    val identity = vault.sessionIdentity()
    val language = context.resources.configuration.locales[0]?.language.orEmpty()
    val filipino = language in setOf("fil", "tl")
    if (session == null || owner <= 0L || identity == null) {
        portalIssue.value = if (filipino) "Mag-sign in muli para mabuksan ang mga form ng residente."
        else "Sign in again to open resident forms."
        return
    }
    portalOpening.value = true
    portalIssue.value = null
    scope.launch {
        val start = try {
            val handoff = ApiClient(BuildConfig.API_BASE_URL).residentPortalHandoff(destination, session.accessToken, language)
            // Expiry is counted from arrival, as the activity does for the handoffs it fetches.
            PendingCitizenPortal.replace(
                PendingCitizenPortalTicket(handoff, identity, System.currentTimeMillis() + handoff.expiresIn * 1_000L, destination)
            )
            true
        } catch (failure: CancellationException) {
            portalOpening.value = false
            throw failure
        } catch (failure: ApiFailure) {
            PendingCitizenPortal.clear()
            val refreshable = failure.statusCode == 401 || failure.shouldRefreshSession
            if (!refreshable) portalIssue.value = failure.message
            refreshable
        } catch (failure: Exception) {
            portalIssue.value = if (filipino) "Hindi mabuksan ang mga form ng residente. Subukang muli kapag may koneksiyon."
            else "Unable to open resident forms. Try again when connected."
            false
        }
        portalOpening.value = false
        // The account may have changed while the handoff was fetched; its ticket is then dropped.
        if (!vault.ownsAccountSession(owner, identity)) {
            PendingCitizenPortal.clear()
            return@launch
        }
        if (start) {
            context.startActivity(
                Intent(context, CitizenPortalActivity::class.java)
                    .putExtra("portal_destination", destination)
                    .putExtra("portal_owner", owner)
            )
        }
    }
}
