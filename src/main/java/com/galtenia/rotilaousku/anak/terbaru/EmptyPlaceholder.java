/*
 * A class with no members beyond the implicit public no-argument constructor.
 */
package com.galtenia.rotilaousku.anak.terbaru;

public final class EmptyPlaceholder {
}
