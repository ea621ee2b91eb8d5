package com.pridero.utils;

import java.io.Closeable;

public final class CloseableUtility {

    private CloseableUtility() {
    }

    public static void closeWithoutThrowing(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // nothing more to do with a stream that can't be closed
                }
            }
        }
    }
}
