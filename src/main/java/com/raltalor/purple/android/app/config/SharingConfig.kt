package com.raltalor.purple.android.app.config

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Texts used in the sharing dialog.
 *
 * @property shareAppText is the text that is used for sharing the app in general
 * @property shareContentText is the text that is used for sharing content of the app
 */
data class SharingConfig(
        @SerializedName("app") var shareAppText: String? = "",
        @SerializedName("issue") var shareContentText: String? = ""
) : Parcelable, Serializable {

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other swaps the two texts.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Nulls are written as is, so a parcelled null stays null instead of falling back to the
        // empty default.
        parcel.writeString(shareAppText)
        parcel.writeString(shareContentText)
    }

    override fun describeContents(): Int {
        // No file descriptors are held, so no special contents are reported.
        return 0
    }

    /**
     * Named CREATOR because Android looks up that static field to rebuild instances from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<SharingConfig> {
        override fun createFromParcel(parcel: Parcel): SharingConfig {
            return SharingConfig(parcel)
        }

        override fun newArray(size: Int): Array<SharingConfig?> {
            return arrayOfNulls(size)
        }
    }
}
