package com.fenmeVik.discordbots

/**
 * One command of a bot, as CreateCommandActivity saves it and Gson writes it. Every property has
 * a default, so keys missing from JSON keep these values.
 */
data class CommandItem(
    val type: Int = 0,
    val commandDescription: String = "",
    val command: String = "",
    val channelMessage: String = "",
    val privateMessage: String = "",
    val actionArr: BooleanArray = booleanArrayOf(false, false),
    val isPhrase: Boolean = false,
    val isKick: Boolean = false,
    val isBan: Boolean = false,
    val isVoiceMute: Boolean = false,
    val isRoleAssigner: Boolean = false,
    val roleToAssign: String = "",
    val isSendChannelEmbed: Boolean = false,
    val channelEmbed: EmbedMessageTemplate? = null,
    val isSendPrivateEmbed: Boolean = false,
    val privateEmbed: EmbedMessageTemplate? = null,
    val isReact: Boolean = false,
    val reaction: String = "",
    val isRequiredRole: Boolean = false,
    val requiredRole: String = "",
    val isSpecificChannel: Boolean = false,
    val specificChannel: String = "",
    val isIgnoreErrorMessages: Boolean = false,
    val isSpecificMessage: Boolean = false,
    val specificMessage: String = "",
    val isDeleteIf: Boolean = false,
    val deleteIfStrings: String = "",
    val isDeleteAfter: Boolean = false,
    val isDeleteX: Boolean = false,
    val deleteNum: Int = 0,
    val isNSFW: Boolean = false,
    val isAdmin: Boolean = false,
    val isStartsWith: Boolean = false
)
