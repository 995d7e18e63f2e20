package encoding;

/**
 * What a schema writer hands back after each write, so that writes can be chained.
 */
public interface EncoderContext {
}
