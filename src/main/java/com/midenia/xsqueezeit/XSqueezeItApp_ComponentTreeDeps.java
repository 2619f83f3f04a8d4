/*
 * Empty package-private class with no members; nothing in it runs.
 */
package com.midenia.xsqueezeit;

class XSqueezeItApp_ComponentTreeDeps {
}
