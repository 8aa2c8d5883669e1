/*
 * Holder-idiom singleton: the private constructor runs once, lazily, when InstanceHolder is first
 * initialized.
 */
package com.galtenia.rotilaousku.anak.terbaru;

public final class SingletonHost {

    static final class InstanceHolder {

        public static final SingletonHost instance = new SingletonHost();
    }

    private SingletonHost() {
    }

}
