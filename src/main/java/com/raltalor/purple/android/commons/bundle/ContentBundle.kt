package com.raltalor.purple.android.commons.bundle

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale

/**
 * The content of a downloaded issue package as the reader shows it: its pages ([index]) and its
 * table of contents, read from the package's index file (`index.json`) in the bundle's [folder]
 * (relative to the package folder; the pages' urls are given relative to it). It travels in
 * fragment arguments as the JSON it was read from.
 */
class ContentBundle(private val json: String, private val folder: String = "") : Parcelable {

    /**
     * The JSON is parsed once per instance, so invalid JSON or a root that is not an object throws
     * here, in the constructor.
     */
    private val root: JsonObject = JsonParser.parseString(json).asJsonObject

    /** The pages, in reading order. */
    val index: ContentIndex = ContentIndex(
        root.getAsJsonArray("contents")?.mapIndexed { position, element ->
            val page = element.asJsonObject
            // pageIndex is the position in the contents array, so it always runs 0..n-1 in reading
            // order. A url "p1.html" in folder "issue" becomes "issue/p1.html", and with no folder
            // it stays as given.
            Content(
                id = page.get("id")?.asString,
                alias = page.get("alias")?.asString,
                url = page.get("url")?.asString?.let { if (folder.isEmpty()) it else "$folder/$it" },
                pageIndex = position,
                isExcludeFromPaging = page.get("excludeFromPaging")?.asBoolean ?: false,
                sharing = page.get("sharing")?.asString,
                titles = page.getAsJsonObject("titles")?.entrySet()?.associate { it.key to it.value.asString }
                    ?: emptyMap(),
                customData = page.get("customData")?.toString(),
                pageLabel = page.get("pageLabel")?.asString,
                sharingText = page.get("sharingText")?.asString,
                externalUrl = page.get("externalUrl")?.asString
            )
        } ?: emptyList()
    )

    /** The table of contents: the listed pages, or none when the index file lists none. */
    internal val tableOfContents: Navigation? = root.getAsJsonArray("navigation")?.let { ids ->
        Navigation(ids.mapNotNull { index.findContentById(it.asString) }.map(::NavigationNode))
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the source JSON and the folder are written, and the pages are rebuilt by parsing
        // again. The write order must match createFromParcel.
        parcel.writeString(json)
        parcel.writeString(folder)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ContentBundle> {
        /**
         * The strings are read back in the order writeToParcel wrote them. The !! holds because
         * both strings are always written non-null.
         */
        override fun createFromParcel(parcel: Parcel) = ContentBundle(parcel.readString()!!, parcel.readString()!!)
        override fun newArray(size: Int) = arrayOfNulls<ContentBundle>(size)
    }
}

/** A bundle's pages, with lookups by id, alias and page index. */
class ContentIndex(val contents: List<Content>) {
    /**
     * Ids, aliases and urls need not be unique. In every lookup, the first page in reading order
     * wins.
     */
    fun findContentById(id: String): Content? = contents.firstOrNull { it.id == id }
    fun findContentByAlias(alias: String): Content? = contents.firstOrNull { it.alias == alias }
    fun findContentByPageIndex(pageIndex: Int): Content? = contents.firstOrNull { it.pageIndex == pageIndex }
    fun findContentByTargetUrl(targetUrl: String): Content? = contents.firstOrNull { it.url == targetUrl }
}

/**
 * One page of a bundle: its HTML file ([url], relative to the package folder), its titles by
 * language, its sharing filter (null: not shareable), its custom data (JSON), its printed page
 * label and the text and web link a shared page goes out with.
 */
data class Content(
    val id: String?,
    val alias: String?,
    val url: String?,
    val pageIndex: Int,
    val isExcludeFromPaging: Boolean,
    val sharing: String?,
    val titles: Map<String, String>,
    val customData: String?,
    val pageLabel: String? = null,
    val sharingText: String? = null,
    val externalUrl: String? = null
)

/** A bundle's table of contents. */
class Navigation(val navigationNodes: List<NavigationNode>)

/** One entry of the table of contents: a page, which it leads to by the page's url ([targetUrl]). */
class NavigationNode(val content: Content) {
    val targetUrl: String? get() = content.url
}

/** The bundle's table of contents, null when it has none. */
val ContentBundle.navigation: Navigation?
    get() = tableOfContents

/** The title in the device's language, else the first one given. */
val Map<String, String>.localizedString: String?
    get() = get(Locale.getDefault().language) ?: values.firstOrNull()
