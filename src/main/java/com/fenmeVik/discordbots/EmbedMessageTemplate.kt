package com.fenmeVik.discordbots

/** An embed of a command's message. */
data class EmbedMessageTemplate(
    val title: String? = null,
    val description: String? = null,
    val footer: String? = null,
    val imageURL: String? = null,
    val thumbnailURL: String? = null,
    val hexColor: String? = null
)
