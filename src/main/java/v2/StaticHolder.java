package v2;

/**
 * Holds one shared instance; CompressionUtil's static initializer touches it, so this class is
 * initialized before any container is decoded.
 */
public final class StaticHolder {
    public static final StaticHolder instance = new StaticHolder();
}
