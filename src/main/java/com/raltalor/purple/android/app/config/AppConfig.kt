package com.raltalor.purple.android.app.config

import com.google.gson.annotations.SerializedName

/**
 * The app configuration the backend's status check answers with.
 *
 * @property resourcesUrl where the app's dynamic resources (a zip) are downloaded from
 * @property resourcesLastModified version stamp of those resources; 0 means they were deleted
 */
data class AppConfig(
    @SerializedName("resourcesUrl") val resourcesUrl: String? = null,
    @SerializedName("resourcesLastModified") val resourcesLastModified: Long = 0
)
