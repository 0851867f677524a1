// Stand-in for the outside analytics library's consent types, in the order a consent setting
// lists them.
package runtime.ops;

public enum ConsentType {
    AD_STORAGE,
    ANALYTICS_STORAGE
}
