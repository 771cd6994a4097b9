/*
 * Keeps a list of polynomials over the given field, starting with the constant polynomial 1.
 */
package voice.galois;

import java.util.ArrayList;
import java.util.List;

public final class GeneratorPolynomials {
    private final List polynomials;

    public GeneratorPolynomials(GaloisField field) {
        this.polynomials = new ArrayList();
        this.polynomials.add(new GaloisPolynomial(field, new int[]{1}));
    }
}
