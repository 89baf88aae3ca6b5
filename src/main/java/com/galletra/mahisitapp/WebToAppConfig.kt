/*
 * Holds fixed settings for the web-to-app shell as constants: title, start URL, bar colours,
 * feature switches and a set of allowed domains, in the shapes MainScreen's parameters take.
 */
package com.galletra.mahisitapp

object WebToAppConfig {
    const val appTitle = "MiT"
    const val websiteUrl = "https://app.example"
    const val themeColor = "#4466C6"
    const val statusBarColor = ""
    const val showTitleBar = true
    const val followPageTitle = true
    const val openExternalLinksInBrowser = true
    const val enablePullToRefresh = true
    const val enableFileUpload = true
    const val enableFileDownload = true

    val allowedDomains = setOf(
        "app.example"
    )
}
