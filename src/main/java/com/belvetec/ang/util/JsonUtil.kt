package com.belvetec.ang.util

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

object JsonUtil {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val pretty = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

    fun toJson(src: Any?): String = gson.toJson(src)

    fun toJsonPretty(src: Any?): String = pretty.toJson(src)

    fun <T> fromJson(src: String, cls: Class<T>): T = gson.fromJson(src, cls)

    /** The text parsed as a JSON object, or null. */
    fun parseObject(src: String?) = runCatching { JsonParser.parseString(src.orEmpty()).asJsonObject }.getOrNull()
}
