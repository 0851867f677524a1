// Stand-in for the outside HTTP library's shared helper object (HttpDefaults.shared), which
// VallafenActivity reads and does not use further.
package runtime;

public final class SharedInstance {
}
