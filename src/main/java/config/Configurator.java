/*
 * Implementations add their encoders to whatever registry is passed in.
 */
package config;

/**
 * Registers a set of encoders with a registry.
 */
public interface Configurator {
    void configure(EncoderRegistry<?> registry);
}
