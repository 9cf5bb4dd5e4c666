package com.polidea.rxandroidble2

/** An error of the BLE library's kind, for the undeliverable-error handler's test. */
class BleScanException : RuntimeException("scan failed")
