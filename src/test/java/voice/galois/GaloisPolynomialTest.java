package voice.galois;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GaloisPolynomialTest {

    @Test
    public void printsCoefficientsAsPowersOfTheGenerator() {
        // In GF(16) with x^4 + x + 1: 2 = a, 3 = a^4, 1 = a^0; zero terms are left out.
        assertEquals("ax^3 + a^4x + 1", new GaloisPolynomial(GaloisField.GF16, new int[]{2, 0, 3, 1}).toString());
        // Coefficients run from the highest power down. 4 = a^2, and a leading 1 prints as a bare
        // x^2.
        assertEquals("x^2 + a^2", new GaloisPolynomial(GaloisField.GF16, new int[]{1, 0, 4}).toString());
    }
}
