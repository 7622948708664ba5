package com.raltalor.purple.android.catalog.type

import com.apollographql.apollo.api.InputType
import com.apollographql.apollo.api.internal.InputFieldMarshaller

/**
 * The catalog API's input ReceiptInput: a store receipt of the app [packageName] for the product,
 * sent to validateReceipts.
 */
data class ReceiptInput(
    val packageName: String,
    val productId: String,
    val receipt: String,
    val signature: String
) : InputType {
    /**
     * Every field is written as a string under the API's field name, so these names must match the
     * schema's input exactly.
     */
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
        writer.writeString("packageName", packageName)
        writer.writeString("productId", productId)
        writer.writeString("receipt", receipt)
        writer.writeString("signature", signature)
    }
}
