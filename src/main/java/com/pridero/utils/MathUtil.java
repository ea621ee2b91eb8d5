/*
 * Takes the absolute value of a boxed number and hands it to PrimitiveByteUtil, choosing the
 * branch by the number's runtime class.
 */
package com.pridero.utils;

import com.pridero.exception.SmelterException;

import java.math.BigDecimal;

public class MathUtil {

    /**
     * The absolute value of a number, encoded by {@link PrimitiveByteUtil} in the number's own class
     */
    public static byte[] absToByte(Object number) {
        if (number instanceof Integer) {
            // Math.abs of Integer.MIN_VALUE stays negative, because its magnitude has no int form;
            // Long.MIN_VALUE behaves the same way.
            return PrimitiveByteUtil.toByta(Math.abs((Integer) number));
        } else if (number instanceof Long) {
            return PrimitiveByteUtil.toByta(Math.abs((Long) number));
        } else if (number instanceof Float) {
            return PrimitiveByteUtil.toByta(Math.abs((Float) number));
        } else if (number instanceof Double) {
            return PrimitiveByteUtil.toByta(Math.abs((Double) number));
        } else if (number instanceof BigDecimal) {
            return PrimitiveByteUtil.toByta(((BigDecimal) number).abs());
        } else {
            // Any other type, including null, Short and Byte, ends here; null gives the message
            // "Not a number: null".
            throw new SmelterException("Wrong data type", "Not a number: " + number);
        }
    }
}
