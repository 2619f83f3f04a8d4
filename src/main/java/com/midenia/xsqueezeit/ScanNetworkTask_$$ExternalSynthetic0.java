/*
 * Empty public class with no fields or methods; it holds no behaviour.
 */
package com.midenia.xsqueezeit;

public class ScanNetworkTask_$$ExternalSynthetic0 {
}
