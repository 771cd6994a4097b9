/*
 * Holds a polynomial over a GaloisField as a coefficient array with the highest degree first, and
 * renders it as text, writing each nonzero coefficient as a power of a through the field's log.
 */
package voice.galois;

final class GaloisPolynomial {
    private final GaloisField field;
    private final int[] coefficients;

    GaloisPolynomial(GaloisField field, int[] coefficients) {
        this.field = field;
        this.coefficients = coefficients;
    }

    @Override
    public final String toString() {
        int coef;
        int exponent;
        StringBuilder result = new StringBuilder(8 * (this.coefficients.length - 1));

        for (exponent = this.coefficients.length - 1; exponent >= 0; --exponent) {
            // Index 0 holds the highest power: for coefficients {1, 2, 3}, exponent 2 reads index
            // 0 and exponent 0 reads index 2.
            coef = this.coefficients[this.coefficients.length - 1 - exponent];
            // Zero terms are skipped, which also keeps 0 away from field.log.
            if (coef != 0) {
                if (coef < 0) {
                    result.append(" - ");
                    coef = -coef;
                } else if (result.length() > 0) {
                    result.append(" + ");
                }

                // A coefficient of 1 is left out except on the constant term; in GF16, {1, 2, 3}
                // prints as x^2 + ax + a^4, since log(2) = 1 and log(3) = 4.
                if (exponent == 0 || coef != 1) {
                    int alphaPower = this.field.log(coef);
                    if (alphaPower == 0) {
                        result.append('1');
                    } else if (alphaPower == 1) {
                        result.append('a');
                    } else {
                        result.append("a^");
                        result.append(alphaPower);
                    }
                }

                if (exponent != 0) {
                    if (exponent == 1) {
                        result.append('x');
                    } else {
                        result.append("x^");
                        result.append(exponent);
                    }
                }
            }
        }

        return result.toString();
    }
}
