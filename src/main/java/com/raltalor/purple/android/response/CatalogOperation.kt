package com.raltalor.purple.android.response

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import okio.Buffer
import okio.BufferedSource
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

/**
 * What each operation of the catalog API has as Apollo 2 generates it: its document, name and id,
 * the request body, and the parsing of an answer into its data (which is also its result).
 */
abstract class CatalogOperation<D : Operation.Data>(
    private val document: String,
    private val operationName: String
) : Operation<D, D, Operation.Variables> {

    override fun queryDocument(): String = document

    /**
     * The id is the SHA-256 hex of the document text, so any edit to the document, even to
     * whitespace, changes the id.
     */
    override fun operationId(): String = document.encodeUtf8().sha256().hex()

    /** One instance per operation: Apollo keeps its calls by operation name. */
    private val name = object : OperationName {
        override fun name(): String = operationName
    }

    override fun name(): OperationName = name

    /**
     * With no variables by default, queries that take arguments override this.
     */
    override fun variables(): Operation.Variables = Operation.EMPTY_VARIABLES

    /**
     * Data and result are the same type, so the data is handed back unchanged, and null stays
     * null.
     */
    override fun wrapData(data: D?): D? = data

    override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<D> =
        SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

    override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<D> =
        parse(Buffer().write(byteString), scalarTypeAdapters)

    override fun parse(source: BufferedSource): Response<D> = parse(source, ScalarTypeAdapters.DEFAULT)

    override fun parse(byteString: ByteString): Response<D> = parse(byteString, ScalarTypeAdapters.DEFAULT)

    override fun composeRequestBody(
        autoPersistQueries: Boolean,
        withQueryDocument: Boolean,
        scalarTypeAdapters: ScalarTypeAdapters
    ): ByteString = OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters)

    override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
        composeRequestBody(false, true, scalarTypeAdapters)

    override fun composeRequestBody(): ByteString = composeRequestBody(ScalarTypeAdapters.DEFAULT)

    /** The catalog's answers are read, never written to an Apollo store (the app keeps its own). */
    abstract class Data : Operation.Data {
        override fun marshaller(): ResponseFieldMarshaller =
            throw UnsupportedOperationException("Catalog data is not written to an Apollo store")
    }
}
