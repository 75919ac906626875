/*
 * Parsed settings for one brand, with its countries keyed by country code.
 */
package com.poc.stellantis.core

data class BrandConfig(
    val name: String,
    val oauthUrl: String,
    val realm: String,
    val scheme: String,
    val countries: Map<String, CountryConfig>,
)
