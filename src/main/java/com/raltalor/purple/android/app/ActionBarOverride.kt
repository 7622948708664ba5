package com.raltalor.purple.android.app

import android.os.Parcel
import android.os.Parcelable

/**
 * What a caller asks of the reader's action bar (intent extra "config_action_bar_override"),
 * overriding the reader's defaults where set.
 */
data class ActionBarOverride(val showActionBar: Boolean? = null, val showBackButton: Boolean? = null) : Parcelable {

    override fun describeContents() = 0

    /**
     * The write order must match createFromParcel's read order. writeValue keeps null, so an unset
     * field is still null after the round trip.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(showActionBar)
        parcel.writeValue(showBackButton)
    }

    companion object CREATOR : Parcelable.Creator<ActionBarOverride> {
        /**
         * Reads in the same order the fields were written.
         */
        override fun createFromParcel(parcel: Parcel) = ActionBarOverride(
            parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
            parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        )

        override fun newArray(size: Int) = arrayOfNulls<ActionBarOverride>(size)
    }
}
