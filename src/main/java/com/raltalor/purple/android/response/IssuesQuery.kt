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

    override fun variables(): Operation.Variables = object : Operation.Variables() {
        override fun valueMap(): Map<String, Any?> =
            listOfNotNull(aliases?.let { "aliases" to it }, externalIds?.let { "externalIds" to it }).toMap()

        override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
            aliases?.let { values -> writer.writeList("aliases") { items -> values.forEach { items.writeString(it) } } }
            externalIds?.let { values -> writer.writeList("externalIds") { items -> values.forEach { items.writeString(it) } } }
        }
    }

    override fun responseFieldMapper(): ResponseFieldMapper<Data> =
        ResponseFieldMapper.invoke { reader -> Data(reader.readItems(ISSUES, DataObjectReaderB)) }

    class Data(val issues: List<DataObjectB>) : CatalogOperation.Data()

    /** An issue's preview issue, as the issues query reads it. */
    data class PreviewIssue(
        val id: String,
        val name: String,
        val version: Int,
        val contentLength: Long,
        val packages: List<DataObjectFH>,
        val assets: List<DataObjectFL>,
        val properties: List<DataObjectGH>,
        val thumbnails: List<DataObjectGI>
    )

    companion object {
        private val ISSUES = listField("issues", mapOf(variableArgument("aliases"), variableArgument("externalIds")))

        internal val PREVIEW_ISSUE_FIELDS = arrayOf(
            stringField("id"), stringField("name"), intField("version"), doubleField("contentLength"),
            listField("packages"), listField("assets"), listField("properties"), listField("thumbnails")
        )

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
data class DataObjectB(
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
    val packages: List<DataObjectC>,
    val assets: List<DataObjectCG>,
    val properties: List<DataObjectD>,
    val thumbnails: List<DataObjectDG>,
    val categories: List<DataObjectDK>,
    val previewIssue: IssuesQuery.PreviewIssue?
)

internal object DataObjectReaderBField : (ResponseReader) -> DataObjectB {
    private val FIELDS = arrayOf(
        stringField("id"), stringField("alias", optional = true), stringField("externalId", optional = true),
        stringField("publicationId", optional = true), stringField("name"), intField("version"),
        doubleField("contentLength"), doubleField("releaseTime"), intField("sortOrder"),
        stringField("productId", optional = true), booleanField("isLocked"), booleanField("isFree"),
        booleanField("isEntitled"), booleanField("isAvailable"), listField("purchaseOptions"),
        listField("packages"), listField("assets"), listField("properties"), listField("thumbnails"),
        listField("categories"), objectField("previewIssue", optional = true)
    )

    override fun invoke(reader: ResponseReader) = DataObjectB(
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
        reader.readItems(FIELDS[15], DataObjectReaderC),
        reader.readItems(FIELDS[16], DataObjectReaderCG),
        reader.readItems(FIELDS[17], DataObjectReaderD),
        reader.readItems(FIELDS[18], DataObjectReaderDG),
        reader.readItems(FIELDS[19], DataObjectReaderDK),
        reader.readObject(FIELDS[20]) { preview ->
            val fields = IssuesQuery.PREVIEW_ISSUE_FIELDS
            IssuesQuery.PreviewIssue(
                preview.readString(fields[0])!!,
                preview.readString(fields[1])!!,
                preview.readInt(fields[2])!!,
                preview.readDouble(fields[3])!!.toLong(),
                preview.readItems(fields[4], DataObjectReaderFH),
                preview.readItems(fields[5], DataObjectReaderFL),
                preview.readItems(fields[6], DataObjectReaderGH),
                preview.readItems(fields[7], DataObjectReaderGI)
            )
        }
    )
}

/** A content bundle of an issue. */
data class DataObjectC(override val id: String, override val url: String, override val size: Long) : PackageData

internal object DataObjectReaderCField : (ResponseReader) -> DataObjectC {
    override fun invoke(reader: ResponseReader) = DataObjectC(
        reader.readString(PACKAGE_FIELDS[0])!!, reader.readString(PACKAGE_FIELDS[1])!!, reader.readDouble(PACKAGE_FIELDS[2])!!.toLong()
    )
}

/** An asset file of an issue. */
data class DataObjectCG(override val id: String, override val url: String, override val size: Long) : PackageData

internal object DataObjectReaderCGField : (ResponseReader) -> DataObjectCG {
    override fun invoke(reader: ResponseReader) = DataObjectCG(
        reader.readString(PACKAGE_FIELDS[0])!!, reader.readString(PACKAGE_FIELDS[1])!!, reader.readDouble(PACKAGE_FIELDS[2])!!.toLong()
    )
}

/** A property of an issue. */
data class DataObjectD(override val name: String, override val value: String?) : PropertyData

internal object DataObjectReaderDField : (ResponseReader) -> DataObjectD {
    override fun invoke(reader: ResponseReader) = DataObjectD(reader.readString(PROPERTY_FIELDS[0])!!, reader.readString(PROPERTY_FIELDS[1]))
}

/** A thumbnail (cover image) of an issue. */
data class DataObjectDG(override val url: String) : ThumbnailData

internal object DataObjectReaderDGField : (ResponseReader) -> DataObjectDG {
    override fun invoke(reader: ResponseReader) = DataObjectDG(reader.readString(THUMBNAIL_FIELDS[0])!!)
}

/** A category an issue is filed under. */
data class DataObjectDK(val id: String, val name: String)

internal object DataObjectReaderDKField : (ResponseReader) -> DataObjectDK {
    private val FIELDS = arrayOf(stringField("id"), stringField("name"))

    override fun invoke(reader: ResponseReader) = DataObjectDK(reader.readString(FIELDS[0])!!, reader.readString(FIELDS[1])!!)
}

/** A content bundle of an issue's preview issue. */
data class DataObjectFH(override val id: String, override val url: String, override val size: Long) : PackageData

internal object DataObjectReaderFHField : (ResponseReader) -> DataObjectFH {
    override fun invoke(reader: ResponseReader) = DataObjectFH(
        reader.readString(PACKAGE_FIELDS[0])!!, reader.readString(PACKAGE_FIELDS[1])!!, reader.readDouble(PACKAGE_FIELDS[2])!!.toLong()
    )
}

/** An asset file of an issue's preview issue. */
data class DataObjectFL(override val id: String, override val url: String, override val size: Long) : PackageData

internal object DataObjectReaderFLField : (ResponseReader) -> DataObjectFL {
    override fun invoke(reader: ResponseReader) = DataObjectFL(
        reader.readString(PACKAGE_FIELDS[0])!!, reader.readString(PACKAGE_FIELDS[1])!!, reader.readDouble(PACKAGE_FIELDS[2])!!.toLong()
    )
}

/** A property of an issue's preview issue. */
data class DataObjectGH(override val name: String, override val value: String?) : PropertyData

internal object DataObjectReaderGHField : (ResponseReader) -> DataObjectGH {
    override fun invoke(reader: ResponseReader) = DataObjectGH(reader.readString(PROPERTY_FIELDS[0])!!, reader.readString(PROPERTY_FIELDS[1]))
}

/** A thumbnail of an issue's preview issue. */
data class DataObjectGI(override val url: String) : ThumbnailData

internal object DataObjectReaderGIField : (ResponseReader) -> DataObjectGI {
    override fun invoke(reader: ResponseReader) = DataObjectGI(reader.readString(THUMBNAIL_FIELDS[0])!!)
}
