/* Stand-in of the Paper server API for running the plugin without a server: how a value is stored in persistent data. */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);

    Class<P> getPrimitiveType();
    P toPrimitive(C complex);
    C fromPrimitive(P primitive);

    /** A type stored as itself. */
    final class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) {
            this.type = type;
        }

        @Override public Class<P> getPrimitiveType() { return type; }
        @Override public P toPrimitive(P complex) { return complex; }
        @Override public P fromPrimitive(P primitive) { return primitive; }
    }
}
