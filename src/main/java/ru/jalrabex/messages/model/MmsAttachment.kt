/*
 * Immutable attachment descriptor holding a URI string, MIME type and name, all non-null.
 */
package ru.jalrabex.messages.model

data class MmsAttachment(
    val uri: String,
    val mimeType: String,
    val name: String,
)
