package com.solmedor.v4

/** A viewer profile as ProfileStorage keeps it. */
data class AppProfile(
    val id: String,
    val name: String
)
