/*
 * Passes the owner id, optional submission identity and JSON body straight to the recovery store's
 * freeze.
 */
package com.telberel.mydasma

import org.json.JSONObject

internal suspend fun freezeSubmission(store:ResidentSubmissionRecoveryStore,owner:Long,submissionIdentity:String?,body:JSONObject)=store.freeze(owner,submissionIdentity,body)
