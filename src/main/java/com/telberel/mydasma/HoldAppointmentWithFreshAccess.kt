package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState

// Places an appointment hold through the shared fresh-access wrapper so an expired session is refreshed first.
internal suspend fun holdAppointmentWithFreshAccess(api:ApiClient,store:SecureSessionStore,coordinator:SessionRefreshCoordinator,session:MutableState<ApiSession?>,dashboard:MutableState<Dashboard?>,accountActivity:MutableState<List<CitizenActivity>>,context:Context,dashboardCache:EncryptedDashboardCache,notice:MutableState<String?>,activeRequestQuery:MutableState<String>,activeRequestGroup:MutableState<String>,displayedRequestQuery:MutableState<String>,displayedRequestGroup:MutableState<String>,requestSearchGeneration:MutableState<Int>,isDashboardLoading:MutableState<Boolean>,request:ServiceAppointmentHoldRequestV2)=withFreshAccess(store,coordinator,session,dashboard,accountActivity,api,context,dashboardCache,notice,activeRequestQuery,activeRequestGroup,displayedRequestQuery,displayedRequestGroup,requestSearchGeneration,isDashboardLoading){api.acquireServiceRequestAppointmentHold(it,request)}
