package com.cysalin.utils

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Converts String bodies only: a response is read as text and a request is sent as text/plain.
 * Every other type gets null, so the next factory (Gson) handles it.
 */
class StringConverterFactory : Converter.Factory() {

    /**
     * Must be added before the Gson factory, which accepts every type and would otherwise take
     * String too.
     */
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        return if (type == String::class.java) {
            Converter<ResponseBody, String> { body -> body.string() }
        } else null
    }

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<Annotation>,
        methodAnnotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? {
        return if (type == String::class.java) {
            // With no charset in text/plain, OkHttp sends UTF-8 and adds charset=utf-8 to the
            // type.
            Converter<String, RequestBody> { value -> value.toRequestBody(TEXT_PLAIN) }
        } else null
    }

    companion object {
        private val TEXT_PLAIN = "text/plain".toMediaType()
    }
}
