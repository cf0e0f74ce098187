/*
 * A DecimalFormat that rounds halves away from zero (HALF_UP) rather than the default half-even
 * rounding.
 */
package com.example.apologize.excetek.Base;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class SelfFormat extends DecimalFormat {
    public SelfFormat(String pattern) {
        super(pattern);
        this.setRoundingMode(RoundingMode.HALF_UP);
    }
}
