/*
 * Interface with two methods: assign takes another element, and invert returns an element.
 */
package sollelio;

public interface FieldElement {

	void assign(FieldElement other);

	FieldElement invert();

}
