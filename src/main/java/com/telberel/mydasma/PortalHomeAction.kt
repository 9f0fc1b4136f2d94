/*
 * Describes a home screen action by its title, icon and the route string it leads to.
 */
package com.telberel.mydasma

import androidx.compose.ui.graphics.vector.ImageVector

internal data class PortalHomeAction(
    val title: String,
    val icon: ImageVector,
    val route: String
)
