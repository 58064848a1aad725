package com.cysalin.model

/**
 * Holds one page of items with nullable paging counts, each defaulting to 0.
 */
data class Page<out T>(
    val items: List<T> = listOf(),
    val pageNumber: Int? = 0,
    val pageSize: Int? = 0,
    val total: Int? = 0,
    val totalPages: Int? = 0
)
