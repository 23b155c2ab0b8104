package config;

import encoding.fields.TypedEncoder;

/**
 * Something encoders can be registered with, by the exact class they encode.
 */
public interface EncoderRegistry<T extends EncoderRegistry<T>> {
    <U> T registerObjectEncoder(Class<U> type, TypedEncoder<? super U> encoder);
}
