/*
 * Takes a GaloisField at construction and keeps nothing from it.
 */
package voice.galois;

public final class GaloisUser {

    public GaloisUser(GaloisField field) {
    }
}
