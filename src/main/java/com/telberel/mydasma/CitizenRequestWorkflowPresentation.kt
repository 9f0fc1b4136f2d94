/*
 * Holds workflow values for display, with one deadline label and time where CitizenRequestWorkflow
 * keeps separate due times.
 */
package com.telberel.mydasma

/**
 * No field has a default.
 */
data class CitizenRequestWorkflowPresentation(
  val stageCode: String,
  val stageLabel: String,
  val progressPercent: Int,
  val stageIndex: Int,
  val stageCount: Int,
  val outcome: String,
  val nextAction: String,
  val nextActionLabel: String,
  val deadlineLabel: String,
  val deadlineAt: String,
  val isOverdue: Boolean
)
