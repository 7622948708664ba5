/*
 * Defines the PreviewIssues query, which fetches preview issues by id, and the classes its answers
 * are read into. The ids list is the query's only variable and is required, so it is always sent,
 * even when empty. The response mapper reads the previewIssues list through PreviewIssueReader,
 * which hands each item to PreviewIssueFieldReader. That reader builds a PreviewIssue and passes
 * its four lists to the PreviewIssue* list-item readers. Field arrays are read by position, and
 * required values use !!, so a null there throws.
 */
package com.raltalor.purple.android.response

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseReader

/** The catalog's preview issues with the given ids, with their packages. */
class PreviewIssuesQuery(
    private val ids: List<String>
) : CatalogOperation<PreviewIssuesQuery.Data>(DOCUMENT, "PreviewIssues"), Query<PreviewIssuesQuery.Data, PreviewIssuesQuery.Data, Operation.Variables> {

    override fun variables(): Operation.Variables = object : Operation.Variables() {
        // Unlike IssuesQuery's filters, ids is always put in the map.
        override fun valueMap(): Map<String, Any?> = mapOf("ids" to ids)

        // Writes each id as a string item. This must carry the same list as valueMap.
        override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
            writer.writeList("ids") { items -> ids.forEach { items.writeString(it) } }
        }
    }

    /**
     * readItems turns a missing list into an empty one and drops null items.
     */
    override fun responseFieldMapper(): ResponseFieldMapper<Data> =
        ResponseFieldMapper.invoke { reader -> Data(reader.readItems(PREVIEW_ISSUES, PreviewIssueReader)) }

    /**
     * Data is read-only, and asking it for a marshaller throws.
     */
    class Data(val previewIssues: List<PreviewIssue>) : CatalogOperation.Data()

    companion object {
        /**
         * The ids argument refers to the operation variable of the same name declared in DOCUMENT.
         */
        private val PREVIEW_ISSUES = listField("previewIssues", mapOf(variableArgument("ids")))

        /**
         * ${'$'} keeps the variable name literal. The operation id is this text's sha256, so edits
         * change it.
         */
        val DOCUMENT = """
            query PreviewIssues(${'$'}ids: [String!]!) {
              previewIssues(ids: ${'$'}ids) {
                id issueId name version contentLength
                packages $PACKAGE_SELECTION assets $PACKAGE_SELECTION properties $PROPERTY_SELECTION
                thumbnails $THUMBNAIL_SELECTION
              }
            }
        """.trimIndent()
    }
}

/** A preview issue of the catalog (the free part of the issue [issueId]), as the preview issues query reads it. */
data class PreviewIssue(
    val id: String,
    val issueId: String,
    val name: String,
    val version: Int,
    val contentLength: Long,
    val packages: List<PreviewIssuePackage>,
    val assets: List<PreviewIssueAsset>,
    val properties: List<PreviewIssueProperty>,
    val thumbnails: List<PreviewIssueThumbnail>
)

internal object PreviewIssueFieldReader : (ResponseReader) -> PreviewIssue {
    /**
     * invoke indexes this array, so the order must match. issueId is required here, unlike the
     * optional ids on Issue.
     */
    private val FIELDS = arrayOf(
        stringField("id"), stringField("issueId"), stringField("name"), intField("version"), doubleField("contentLength"),
        listField("packages"), listField("assets"), listField("properties"), listField("thumbnails")
    )

    /**
     * contentLength is read as a double and truncated to Long, for example 512.0 becomes 512.
     */
    override fun invoke(reader: ResponseReader) = PreviewIssue(
        reader.readString(FIELDS[0])!!,
        reader.readString(FIELDS[1])!!,
        reader.readString(FIELDS[2])!!,
        reader.readInt(FIELDS[3])!!,
        reader.readDouble(FIELDS[4])!!.toLong(),
        reader.readItems(FIELDS[5], PreviewIssuePackageReader),
        reader.readItems(FIELDS[6], PreviewIssueAssetReader),
        reader.readItems(FIELDS[7], PreviewIssuePropertyReader),
        reader.readItems(FIELDS[8], PreviewIssueThumbnailReader)
    )
}

/** A content bundle of a preview issue. */
data class PreviewIssuePackage(override val id: String, override val url: String, override val size: Long) : PackageData

internal object PreviewIssuePackageFieldReader : (ResponseReader) -> PreviewIssuePackage {
    /**
     * Reads id, url and a truncated size from PACKAGE_FIELDS.
     */
    override fun invoke(reader: ResponseReader) = PreviewIssuePackage(
        reader.readString(PACKAGE_FIELDS[0])!!, reader.readString(PACKAGE_FIELDS[1])!!, reader.readDouble(PACKAGE_FIELDS[2])!!.toLong()
    )
}

/** An asset file of a preview issue. */
data class PreviewIssueAsset(override val id: String, override val url: String, override val size: Long) : PackageData

internal object PreviewIssueAssetFieldReader : (ResponseReader) -> PreviewIssueAsset {
    /**
     * Reads the same shared package fields, into a PreviewIssueAsset.
     */
    override fun invoke(reader: ResponseReader) = PreviewIssueAsset(
        reader.readString(PACKAGE_FIELDS[0])!!, reader.readString(PACKAGE_FIELDS[1])!!, reader.readDouble(PACKAGE_FIELDS[2])!!.toLong()
    )
}

/** A property of a preview issue. */
data class PreviewIssueProperty(override val name: String, override val value: String?) : PropertyData

internal object PreviewIssuePropertyFieldReader : (ResponseReader) -> PreviewIssueProperty {
    /**
     * value may be null, and name may not.
     */
    override fun invoke(reader: ResponseReader) = PreviewIssueProperty(reader.readString(PROPERTY_FIELDS[0])!!, reader.readString(PROPERTY_FIELDS[1]))
}

/** A thumbnail of a preview issue. */
data class PreviewIssueThumbnail(override val url: String) : ThumbnailData

internal object PreviewIssueThumbnailFieldReader : (ResponseReader) -> PreviewIssueThumbnail {
    /**
     * The url is required.
     */
    override fun invoke(reader: ResponseReader) = PreviewIssueThumbnail(reader.readString(THUMBNAIL_FIELDS[0])!!)
}
