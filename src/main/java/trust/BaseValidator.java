/*
 * Abstract Validator base that exposes two shared static ValidationPolicy instances, named strict
 * and lenient.
 */
package trust;

public abstract class BaseValidator implements Validator {

    public static final ValidationPolicy strictValidator = new ValidationPolicy();
    public static final ValidationPolicy lenientValidator = new ValidationPolicy();
}
