/*
 * Holds the icon number read from the service's JSON reply.
 */
package com.solretix.androidapp

data class AppIconID(
    val iconID: Int
)
