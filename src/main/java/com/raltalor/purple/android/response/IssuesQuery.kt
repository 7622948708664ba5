/*
 * Defines the catalog's Issues query and the classes its answers are read into. IssuesQuery sends
 * the optional aliases and externalIds variables. Its response mapper reads the issues list
 * through IssueReader, which hands each item to IssueFieldReader. That reader builds an Issue
 * field by field, passes each nested list to a list-item reader for that type, and reads the
 * optional previewIssue inline. Every field reader reads a field array by position, and required
 * values are unwrapped with !!, so a null where a value is required throws during parsing. Sizes,
 * content lengths and release times arrive as doubles and are truncated to Long.
 */
package com.raltalor.purple.android.response

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseReader
import com.raltalor.purple.android.catalog.type.PurchaseOption

/**
 * The catalog's issues, with their packages and preview issues: all of them, or those with the
 * given aliases or external ids.
 */
class IssuesQuery(
    private val aliases: List<String>? = null,
    private val externalIds: List<String>? = null
) : CatalogOperation<IssuesQuery.Data>(DOCUMENT, "Issues"), Query<IssuesQuery.Data, IssuesQuery.Data, Operation.Variables> {

    /**
     * Only non-null filters become variables. IssuesQuery() sends none, and IssuesQuery(aliases =
     * listOf("x")) gives the map {aliases=[x]}. The document declares both variables as optional
     * lists.
     */
    override fun variables(): Operation.Variables = object : Operation.Variables() {
        override fun valueMap(): Map<String, Any?> =
            listOfNotNull(aliases?.let { "aliases" to it }, externalIds?.let { "externalIds" to it }).toMap()

        // This mirrors valueMap and must stay in step with it. A list is written only when its
        // filter is non-null, so an empty list is still sent as an empty list, while null sends
        // nothing.
        override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
            aliases?.let { values -> writer.writeList("aliases") { items -> values.forEach { items.writeString(it) } } }
            externalIds?.let { values -> writer.writeList("externalIds") { items -> values.forEach { items.writeString(it) } } }
        }
    }

    /**
     * readItems turns a missing issues list into an empty one and drops null items, so Data.issues
     * is never null.
     */
    override fun responseFieldMapper(): ResponseFieldMapper<Data> =
        ResponseFieldMapper.invoke { reader -> Data(reader.readItems(ISSUES, IssueReader)) }

    /**
     * Data is only ever read. Asking it for a marshaller throws, as set out in
     * CatalogOperation.Data.
     */
    class Data(val issues: List<Issue>) : CatalogOperation.Data()

    /** An issue's preview issue, as the issues query reads it. */
    data class PreviewIssue(
        val id: String,
        val name: String,
        val version: Int,
        val contentLength: Long,
        val packages: List<IssuePreviewPackage>,
        val assets: List<IssuePreviewAsset>,
        val properties: List<IssuePreviewProperty>,
        val thumbnails: List<IssuePreviewThumbnail>
    )

    companion object {
        /**
         * Both arguments refer by name to the operation variables declared in DOCUMENT, so
         * renaming one means changing the document, valueMap and marshaller together.
         */
        private val ISSUES = listField("issues", mapOf(variableArgument("aliases"), variableArgument("externalIds")))

        /**
         * IssueFieldReader's preview block reads these by index: 0 id, 1 name, 2 version, 3
         * contentLength, 4 to 7 the four lists. Reordering them breaks that block.
         */
        internal val PREVIEW_ISSUE_FIELDS = arrayOf(
            stringField("id"), stringField("name"), intField("version"), doubleField("contentLength"),
            listField("packages"), listField("assets"), listField("properties"), listField("thumbnails")
        )

        /**
         * The shared selections are spliced in as text, and ${'$'} yields a literal dollar so the
         * variable names are not taken as Kotlin templates. The operation id is the sha256 of this
         * text, so any edit changes the id.
         */
        val DOCUMENT = """
            query Issues(${'$'}aliases: [String!], ${'$'}externalIds: [String!]) {
              issues(aliases: ${'$'}aliases, externalIds: ${'$'}externalIds) {
                id alias externalId publicationId name version contentLength releaseTime sortOrder productId
                isLocked isFree isEntitled isAvailable purchaseOptions
                packages $PACKAGE_SELECTION assets $PACKAGE_SELECTION properties $PROPERTY_SELECTION
                thumbnails $THUMBNAIL_SELECTION categories { id name }
                previewIssue {
                  id name version contentLength
                  packages $PACKAGE_SELECTION assets $PACKAGE_SELECTION properties $PROPERTY_SELECTION
                  thumbnails $THUMBNAIL_SELECTION
                }
              }
            }
        """.trimIndent()
    }
}

/** An issue of the catalog, as the issues query reads it. */
data class Issue(
    val id: String,
    val alias: String?,
    val externalId: String?,
    val publicationId: String?,
    val name: String,
    val version: Int,
    val contentLength: Long,
    val releaseTime: Long,
    val sortOrder: Int,
    val productId: String?,
    val isLocked: Boolean,
    val isFree: Boolean,
    val isEntitled: Boolean,
    val isAvailable: Boolean,
    val purchaseOptions: List<PurchaseOption>,
    val packages: List<IssuePackage>,
    val assets: List<IssueAsset>,
    val properties: List<IssueProperty>,
    val thumbnails: List<IssueThumbnail>,
    val categories: List<IssueCategory>,
    val previewIssue: IssuesQuery.PreviewIssue?
)

internal object IssueFieldReader : (ResponseReader) -> Issue {
    /**
     * invoke reads these by index, so inserting a field shifts every later index. Only alias,
     * externalId, publicationId, productId and previewIssue are marked optional here.
     */
    private val FIELDS = arrayOf(
        stringField("id"), stringField("alias", optional = true), stringField("externalId", optional = true),
        stringField("publicationId", optional = true), stringField("name"), intField("version"),
        doubleField("contentLength"), doubleField("releaseTime"), intField("sortOrder"),
        stringField("productId", optional = true), booleanField("isLocked"), booleanField("isFree"),
        booleanField("isEntitled"), booleanField("isAvailable"), listField("purchaseOptions"),
        listField("packages"), listField("assets"), listField("properties"), listField("thumbnails"),
        listField("categories"), objectField("previewIssue", optional = true)
    )

    /**
     * Required values use !!, so a null there throws. contentLength and releaseTime are read as
     * doubles and truncated, for example 1.7E12 becomes 1700000000000.
     */
    override fun invoke(reader: ResponseReader) = Issue(
        reader.readString(FIELDS[0])!!,
        reader.readString(FIELDS[1]),
        reader.readString(FIELDS[2]),
        reader.readString(FIELDS[3]),
        reader.readString(FIELDS[4])!!,
        reader.readInt(FIELDS[5])!!,
        reader.readDouble(FIELDS[6])!!.toLong(),
        reader.readDouble(FIELDS[7])!!.toLong(),
        reader.readInt(FIELDS[8])!!,
        reader.readString(FIELDS[9]),
        reader.readBoolean(FIELDS[10])!!,
        reader.readBoolean(FIELDS[11])!!,
        reader.readBoolean(FIELDS[12])!!,
        reader.readBoolean(FIELDS[13])!!,
        reader.readItems(FIELDS[14], PurchaseOptionReader),
        reader.readItems(FIELDS[15], IssuePackageReader),
        reader.readItems(FIELDS[16], IssueAssetReader),
        reader.readItems(FIELDS[17], IssuePropertyReader),
        reader.readItems(FIELDS[18], IssueThumbnailReader),
        reader.readItems(FIELDS[19], IssueCategoryReader),
        reader.readObject(FIELDS[20]) { preview ->
            val fields = IssuesQuery.PREVIEW_ISSUE_FIELDS
            // previewIssue is an optional object field, so Issue.previewIssue stays null when the
            // answer has none. Its lists use the IssuePreview* readers, not the Issue* ones.
            IssuesQuery.PreviewIssue(
                preview.readString(fields[0])!!,
                preview.readString(fields[1])!!,
                preview.readInt(fields[2])!!,
                preview.readDouble(fields[3])!!.toLong(),
                preview.readItems(fields[4], IssuePreviewPackageReader),
                preview.readItems(fields[5], IssuePreviewAssetReader),
                preview.readItems(fields[6], IssuePreviewPropertyReader),
                preview.readItems(fields[7], IssuePreviewThumbnailReader)
            )
        }
    )
}

/** A content bundle of an issue. */
data class IssuePackage(override val id: String, override val url: String, override val size: Long) : PackageData

internal object IssuePackageFieldReader : (ResponseReader) -> IssuePackage {
    /**
     * Reads id, url and size in PACKAGE_FIELDS order. The size comes as a double and is truncated,
     * for example 2048.0 becomes 2048.
     */
    override fun invoke(reader: ResponseReader) = IssuePackage(
        reader.readString(PACKAGE_FIELDS[0])!!, reader.readString(PACKAGE_FIELDS[1])!!, reader.readDouble(PACKAGE_FIELDS[2])!!.toLong()
    )
}

/** An asset file of an issue. */
data class IssueAsset(override val id: String, override val url: String, override val size: Long) : PackageData

internal object IssueAssetFieldReader : (ResponseReader) -> IssueAsset {
    /**
     * Reads the same shared package fields as IssuePackageFieldReader, but builds an IssueAsset.
     */
    override fun invoke(reader: ResponseReader) = IssueAsset(
        reader.readString(PACKAGE_FIELDS[0])!!, reader.readString(PACKAGE_FIELDS[1])!!, reader.readDouble(PACKAGE_FIELDS[2])!!.toLong()
    )
}

/** A property of an issue. */
data class IssueProperty(override val name: String, override val value: String?) : PropertyData

internal object IssuePropertyFieldReader : (ResponseReader) -> IssueProperty {
    /**
     * name is required. value may be null because PROPERTY_FIELDS marks it optional.
     */
    override fun invoke(reader: ResponseReader) = IssueProperty(reader.readString(PROPERTY_FIELDS[0])!!, reader.readString(PROPERTY_FIELDS[1]))
}

/** A thumbnail (cover image) of an issue. */
data class IssueThumbnail(override val url: String) : ThumbnailData

internal object IssueThumbnailFieldReader : (ResponseReader) -> IssueThumbnail {
    /**
     * The url is the only field and is required.
     */
    override fun invoke(reader: ResponseReader) = IssueThumbnail(reader.readString(THUMBNAIL_FIELDS[0])!!)
}

/** A category an issue is filed under. */
data class IssueCategory(val id: String, val name: String)

internal object IssueCategoryFieldReader : (ResponseReader) -> IssueCategory {
    /**
     * Both id and name are required, so a null in either throws.
     */
    private val FIELDS = arrayOf(stringField("id"), stringField("name"))

    override fun invoke(reader: ResponseReader) = IssueCategory(reader.readString(FIELDS[0])!!, reader.readString(FIELDS[1])!!)
}

/** A content bundle of an issue's preview issue. */
data class IssuePreviewPackage(override val id: String, override val url: String, override val size: Long) : PackageData

internal object IssuePreviewPackageFieldReader : (ResponseReader) -> IssuePreviewPackage {
    /**
     * Reads the same id, url and truncated size as the issue's own packages, into the preview
     * type.
     */
    override fun invoke(reader: ResponseReader) = IssuePreviewPackage(
        reader.readString(PACKAGE_FIELDS[0])!!, reader.readString(PACKAGE_FIELDS[1])!!, reader.readDouble(PACKAGE_FIELDS[2])!!.toLong()
    )
}

/** An asset file of an issue's preview issue. */
data class IssuePreviewAsset(override val id: String, override val url: String, override val size: Long) : PackageData

internal object IssuePreviewAssetFieldReader : (ResponseReader) -> IssuePreviewAsset {
    /**
     * Reads a preview asset from the shared package fields, truncating the size to Long.
     */
    override fun invoke(reader: ResponseReader) = IssuePreviewAsset(
        reader.readString(PACKAGE_FIELDS[0])!!, reader.readString(PACKAGE_FIELDS[1])!!, reader.readDouble(PACKAGE_FIELDS[2])!!.toLong()
    )
}

/** A property of an issue's preview issue. */
data class IssuePreviewProperty(override val name: String, override val value: String?) : PropertyData

internal object IssuePreviewPropertyFieldReader : (ResponseReader) -> IssuePreviewProperty {
    /**
     * name is required, and value may be null.
     */
    override fun invoke(reader: ResponseReader) = IssuePreviewProperty(reader.readString(PROPERTY_FIELDS[0])!!, reader.readString(PROPERTY_FIELDS[1]))
}

/** A thumbnail of an issue's preview issue. */
data class IssuePreviewThumbnail(override val url: String) : ThumbnailData

internal object IssuePreviewThumbnailFieldReader : (ResponseReader) -> IssuePreviewThumbnail {
    /**
     * The url is required, so a null throws.
     */
    override fun invoke(reader: ResponseReader) = IssuePreviewThumbnail(reader.readString(THUMBNAIL_FIELDS[0])!!)
}
