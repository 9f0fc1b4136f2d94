/*
 * Hands residency evidence to residentEnrollmentEvidencePayload unchanged, adding no dispatcher
 * switch or checks.
 */
package com.telberel.mydasma

import android.content.Context
import android.net.Uri

internal suspend fun residencyEvidencePayload(context:Context,uri:Uri)=residentEnrollmentEvidencePayload(context, uri)
