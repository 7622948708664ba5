/*
 * Room entity for a saved bookmark that also implements the app's Bookmark interface and
 * Parcelable. writeToParcel writes the fields in constructor order: nullable numbers go through
 * writeValue, and booleans are written as 1 or 0. CREATOR reads them back in that same order
 * straight into the constructor, so the writer and the reader must change together. The custom
 * data map is written with writeMap and read into a new HashMap.
 */
package com.raltalor.purple.android.app.purple.bookmarks

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A stored bookmark: one row of the `bookmarks` table. A new one gets a random id and the current
 * time as its creation time. It travels in intents as its column values.
 */
@Entity(tableName = "bookmarks")
class Bookmark(
    @PrimaryKey override var id: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "issue_id") override var issueId: String? = null,
    @ColumnInfo(name = "content_name") override var contentName: String? = null,
    @ColumnInfo(name = "issue_type") override var issueType: String = "ISSUE",
    override var section: String? = null,
    override var title: String? = null,
    override var page: Int? = null,
    @ColumnInfo(name = "page_label") override var pageLabel: String? = null,
    override var note: String? = null,
    @ColumnInfo(name = "thumbnail_path") override var thumbnailPath: String? = null,
    override var presenter: String? = null,
    override var state: ByteArray? = null,
    override var created: Long? = System.currentTimeMillis(),
    @ColumnInfo(name = "legacy") var isLegacy: Boolean = false,
    override var pageId: String? = null,
    override var pageAlias: String? = null,
    @ColumnInfo(name = "sharingEnabled") override var isSharingEnabled: Boolean = false,
    override var sharingText: String? = null,
    override var sharingUrl: String? = null,
    override var customData: Map<String, String> = emptyMap()
) : com.raltalor.purple.android.app.bookmarks.Bookmark {

    /**
     * No field is a file descriptor, so no content flags are reported.
     */
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(issueId)
        parcel.writeString(contentName)
        parcel.writeString(issueType)
        parcel.writeString(section)
        parcel.writeString(title)
        // writeValue tags the value's type, so a null page comes back as null and any other page
        // comes back as an Int.
        parcel.writeValue(page)
        parcel.writeString(pageLabel)
        parcel.writeString(note)
        parcel.writeString(thumbnailPath)
        parcel.writeString(presenter)
        // A null array is written as such, and createByteArray on the reading side returns it as
        // null.
        parcel.writeByteArray(state)
        parcel.writeValue(created)
        // The reader treats only 1 as true, so this 1 or 0 encoding must stay in step with it.
        parcel.writeInt(if (isLegacy) 1 else 0)
        parcel.writeString(pageId)
        parcel.writeString(pageAlias)
        parcel.writeInt(if (isSharingEnabled) 1 else 0)
        parcel.writeString(sharingText)
        parcel.writeString(sharingUrl)
        // Each entry is written with its types; CREATOR reads them back with readMap into a fresh
        // HashMap.
        parcel.writeMap(customData)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Bookmark> {
            // Arguments follow writeToParcel's order. id and issueType are read with !! because
            // the constructor needs them non-null, so a parcel holding null in either slot throws
            // here.
            override fun createFromParcel(parcel: Parcel) = Bookmark(
                parcel.readString()!!, parcel.readString(), parcel.readString(), parcel.readString()!!,
                parcel.readString(), parcel.readString(), parcel.readValue(null) as Int?, parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readString(), parcel.createByteArray(),
                parcel.readValue(null) as Long?, parcel.readInt() == 1, parcel.readString(), parcel.readString(),
                parcel.readInt() == 1, parcel.readString(), parcel.readString(),
                HashMap<String, String>().also { parcel.readMap(it, null) }
            )

            // Parcelable.Creator requires this for arrays of bookmarks; every slot starts as null.
            override fun newArray(size: Int) = arrayOfNulls<Bookmark>(size)
        }
    }
}
