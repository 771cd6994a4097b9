/*
 * Empty class; Logger keeps one static instance of it.
 */
package voice;

public class LogSink {
}
