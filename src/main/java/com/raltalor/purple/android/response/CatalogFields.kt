package com.raltalor.purple.android.response

import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.ResponseReader

/**
 * The selections the catalog's queries share: a package (a content bundle or an asset file), a
 * property, a thumbnail. Each query reads them into data classes of its own, as Apollo 2 generates
 * them; these interfaces let the catalog treat them alike.
 */
interface PackageData {
    val id: String
    val url: String
    val size: Long
}

interface PropertyData {
    val name: String
    val value: String?
}

interface ThumbnailData {
    val url: String
}

/**
 * The response name equals the field name because the selections use no aliases. A field is
 * non-null unless optional is set.
 */
internal fun stringField(name: String, optional: Boolean = false) = ResponseField.forString(name, name, null, optional, null)
internal fun intField(name: String) = ResponseField.forInt(name, name, null, false, null)
/**
 * Numbers read as Double are turned into Long by the readers with toLong, which drops any
 * fraction, so 12.9 becomes 12.
 */
internal fun doubleField(name: String) = ResponseField.forDouble(name, name, null, false, null)
internal fun booleanField(name: String) = ResponseField.forBoolean(name, name, null, false, null)
internal fun listField(name: String, arguments: Map<String, Any>? = null) = ResponseField.forList(name, name, arguments, false, null)
internal fun objectField(name: String, optional: Boolean) = ResponseField.forObject(name, name, null, optional, null)

/** The argument that takes the operation's variable of the same name. */
internal fun variableArgument(name: String) = name to mapOf("kind" to "Variable", "variableName" to name)

/** The items of a list field that is never null and holds no nulls. */
internal fun <T : Any> ResponseReader.readItems(field: ResponseField, itemReader: (ResponseReader.ListItemReader) -> T): List<T> =
    readList(field, itemReader).orEmpty().filterNotNull()

/**
 * The field readers take these fields by position: 0 is id, 1 is url, 2 is size.
 */
internal val PACKAGE_FIELDS = arrayOf(stringField("id"), stringField("url"), doubleField("size"))

/**
 * value is the only optional field, so a null name fails the read.
 */
internal val PROPERTY_FIELDS = arrayOf(stringField("name"), stringField("value", optional = true))

internal val THUMBNAIL_FIELDS = arrayOf(stringField("url"))

/** The selection's text in the operations' documents. */
internal const val PACKAGE_SELECTION = "{ id url size }"
/**
 * These must name the same fields, in the same order, as the matching arrays above, so that the
 * documents request what the readers read.
 */
internal const val PROPERTY_SELECTION = "{ name value }"
internal const val THUMBNAIL_SELECTION = "{ url }"
