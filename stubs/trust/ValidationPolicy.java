// Stand-in for the outside library's validation policy object that BaseValidator creates twice
// (strict and lenient). Nothing reads a member of it.
package trust;

public final class ValidationPolicy {
}
