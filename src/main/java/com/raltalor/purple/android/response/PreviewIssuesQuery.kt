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
        override fun valueMap(): Map<String, Any?> = mapOf("ids" to ids)

        override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
            writer.writeList("ids") { items -> ids.forEach { items.writeString(it) } }
        }
    }

    override fun responseFieldMapper(): ResponseFieldMapper<Data> =
        ResponseFieldMapper.invoke { reader -> Data(reader.readItems(PREVIEW_ISSUES, DataObjectReaderHE)) }

    class Data(val previewIssues: List<DataObjectHE>) : CatalogOperation.Data()

    companion object {
        private val PREVIEW_ISSUES = listField("previewIssues", mapOf(variableArgument("ids")))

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
data class DataObjectHE(
    val id: String,
    val issueId: String,
    val name: String,
    val version: Int,
    val contentLength: Long,
    val packages: List<DataObjectJ>,
    val assets: List<DataObjectJG>,
    val properties: List<DataObjectKF>,
    val thumbnails: List<DataObjectKG>
)

internal object DataObjectReaderHEField : (ResponseReader) -> DataObjectHE {
    private val FIELDS = arrayOf(
        stringField("id"), stringField("issueId"), stringField("name"), intField("version"), doubleField("contentLength"),
        listField("packages"), listField("assets"), listField("properties"), listField("thumbnails")
    )

    override fun invoke(reader: ResponseReader) = DataObjectHE(
        reader.readString(FIELDS[0])!!,
        reader.readString(FIELDS[1])!!,
        reader.readString(FIELDS[2])!!,
        reader.readInt(FIELDS[3])!!,
        reader.readDouble(FIELDS[4])!!.toLong(),
        reader.readItems(FIELDS[5], DataObjectReaderJ),
        reader.readItems(FIELDS[6], DataObjectReaderJG),
        reader.readItems(FIELDS[7], DataObjectReaderKF),
        reader.readItems(FIELDS[8], DataObjectReaderKG)
    )
}

/** A content bundle of a preview issue. */
data class DataObjectJ(override val id: String, override val url: String, override val size: Long) : PackageData

internal object DataObjectReaderJField : (ResponseReader) -> DataObjectJ {
    override fun invoke(reader: ResponseReader) = DataObjectJ(
        reader.readString(PACKAGE_FIELDS[0])!!, reader.readString(PACKAGE_FIELDS[1])!!, reader.readDouble(PACKAGE_FIELDS[2])!!.toLong()
    )
}

/** An asset file of a preview issue. */
data class DataObjectJG(override val id: String, override val url: String, override val size: Long) : PackageData

internal object DataObjectReaderJGField : (ResponseReader) -> DataObjectJG {
    override fun invoke(reader: ResponseReader) = DataObjectJG(
        reader.readString(PACKAGE_FIELDS[0])!!, reader.readString(PACKAGE_FIELDS[1])!!, reader.readDouble(PACKAGE_FIELDS[2])!!.toLong()
    )
}

/** A property of a preview issue. */
data class DataObjectKF(override val name: String, override val value: String?) : PropertyData

internal object DataObjectReaderKFField : (ResponseReader) -> DataObjectKF {
    override fun invoke(reader: ResponseReader) = DataObjectKF(reader.readString(PROPERTY_FIELDS[0])!!, reader.readString(PROPERTY_FIELDS[1]))
}

/** A thumbnail of a preview issue. */
data class DataObjectKG(override val url: String) : ThumbnailData

internal object DataObjectReaderKGField : (ResponseReader) -> DataObjectKG {
    override fun invoke(reader: ResponseReader) = DataObjectKG(reader.readString(THUMBNAIL_FIELDS[0])!!)
}
