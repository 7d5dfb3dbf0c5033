package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

/**
 * Table of contents for AIP pages.
 *
 * The filePaths section determines file names of the AIP pages in the AIP structure.
 *
 * @property version The data version of this page TOC.
 * @property filePaths The file paths of the pages.
 */
@Serializable
data class PagesToc(
    val version: String,
    val filePaths: List<String>,
)
