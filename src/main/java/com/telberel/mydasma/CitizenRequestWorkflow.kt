/*
 * Holds one citizen request's workflow state as plain values; every field has a default, so it can
 * be built with no arguments.
 */
package com.telberel.mydasma

/**
 * Numeric defaults are -1 for stageIndex and progressPercent.
 */
data class CitizenRequestWorkflow(
  val contractVersion: Int = 0,
  val stageCode: String = "",
  val stageLabel: String = "",
  val stageIndex: Int = -1,
  val stageCount: Int = 0,
  val progressPercent: Int = -1,
  val outcome: String = "",
  val nextAction: String = "",
  val nextActionLabel: String = "",
  val officeSlaDueAt: String = "",
  val citizenReplyDueAt: String = "",
  val isOverdue: Boolean = false
)
