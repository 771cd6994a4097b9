/*
 * Empty class; FftVoiceRecognizer creates one instance per recognizer.
 */
package voice.decoder;

public final class Scorer {
}
