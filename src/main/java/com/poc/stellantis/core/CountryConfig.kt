/*
 * Locale and client credentials for one country of a brand.
 */
package com.poc.stellantis.core

data class CountryConfig(
    val countryCode: String,
    val locale: String,
    val clientId: String,
    val clientSecret: String,
)
