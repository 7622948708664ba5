package com.raltalor.purple.android.response

import com.apollographql.apollo.api.Mutation
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseReader
import com.raltalor.purple.android.catalog.type.ReceiptInput

/** Sends store receipts to the catalog's licence server, which validates and records them. */
class ValidateReceiptsMutation(
    private val receipts: List<ReceiptInput>
) : CatalogOperation<ValidateReceiptsMutation.Data>(DOCUMENT, "ValidateReceipts"), Mutation<ValidateReceiptsMutation.Data, ValidateReceiptsMutation.Data, Operation.Variables> {

    /**
     * valueMap and marshaller both carry the receipts list under the name of the $receipts
     * variable in DOCUMENT; the two must stay in step.
     */
    override fun variables(): Operation.Variables = object : Operation.Variables() {
        override fun valueMap(): Map<String, Any?> = mapOf("receipts" to receipts)

        // Each receipt is written as an object by its own marshaller, in list order.
        override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
            writer.writeList("receipts") { items -> receipts.forEach { items.writeObject(it.marshaller()) } }
        }
    }

    /**
     * validateReceipts is declared non-null in VALIDATE_RECEIPTS; a missing object fails at the !!
     * here.
     */
    override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper.invoke { reader ->
        Data(reader.readObject(VALIDATE_RECEIPTS) { response ->
            ReceiptsResponse(
                response.readItems(ReceiptsResponse.FIELDS[0], ReceiptReader),
                response.readItems(ReceiptsResponse.FIELDS[1], ReceiptErrorReader)
            )
        }!!)
    }

    class Data(val validateReceipts: ReceiptsResponse) : CatalogOperation.Data()

    companion object {
        /**
         * variableArgument binds the field's receipts argument to the operation variable of the
         * same name.
         */
        private val VALIDATE_RECEIPTS =
            ResponseField.forObject("validateReceipts", "validateReceipts", mapOf(variableArgument("receipts")), false, null)

        /**
         * The selection must match ReceiptsResponse.FIELDS and the field readers: receipts with id
         * and isValid, errors with message.
         */
        val DOCUMENT = """
            mutation ValidateReceipts(${'$'}receipts: [ReceiptInput!]!) {
              validateReceipts(receipts: ${'$'}receipts) {
                receipts { id isValid }
                errors { message }
              }
            }
        """.trimIndent()
    }
}

/**
 * The licence server's answer to validateReceipts: each receipt, by the id it records it under,
 * and whether it took it; the errors of receipts it refused.
 */
data class ReceiptsResponse(
    val receipts: List<Receipt>,
    val errors: List<ReceiptError>
) {
    /** Whether the server refused a receipt. */
    val isInvalid: Boolean
        get() = errors.isNotEmpty()

    /** A receipt, recorded under [id] (the SHA-256 of its data, in hex). */
    data class Receipt(val id: String, val isValid: Boolean)

    companion object {
        // Index 0 is receipts and 1 is errors; responseFieldMapper reads them by these indices.
        internal val FIELDS = arrayOf(listField("receipts"), listField("errors"))
    }
}

/**
 * Both fields are required: a null id or isValid fails at the !!.
 */
internal object ReceiptFieldReader : (ResponseReader) -> ReceiptsResponse.Receipt {
    private val FIELDS = arrayOf(stringField("id"), booleanField("isValid"))

    override fun invoke(reader: ResponseReader) =
        ReceiptsResponse.Receipt(reader.readString(FIELDS[0])!!, reader.readBoolean(FIELDS[1])!!)
}

/** Why the licence server refused a receipt. */
data class ReceiptError(val message: String)

/**
 * A null message fails at the !!.
 */
internal object ReceiptErrorFieldReader : (ResponseReader) -> ReceiptError {
    private val FIELDS = arrayOf(stringField("message"))

    override fun invoke(reader: ResponseReader) = ReceiptError(reader.readString(FIELDS[0])!!)
}
