package com.belvelix.ogm.util;

/**
 * A message that writes itself as protobuf fields and merges fields read back into a new message.
 */
public interface ProtobufMessage {
    /**
     * Fields written here must merge back into an equal message.
     */
    void writeTo(ProtobufWriter writer);

    /**
     * Returns the merged message; this one is left as it is.
     */
    ProtobufMessage mergeFrom(ProtobufReader reader);
}
