package io.files

import java.io.File

/**
 * Yields the name's text after its last dot, or empty without one.
 */
val File.extension: String
    get() = name.substringAfterLast('.', "")
