/*
 * Single-method interface that reports through isValid whether its implementor passes validation.
 */
package trust;

public interface Validator {
    boolean isValid();
}
