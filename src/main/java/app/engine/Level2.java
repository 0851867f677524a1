/*
 * Nine constants, Code0 to Code8, each carrying the int 0 to 8 that getIndex returns for Indexed.
 */
package app.engine;

public enum Level2 implements Indexed {

	Code0(0), Code1(1), Code2(2), Code3(3), Code4(4), Code5(5), Code6(6), Code7(7), Code8(8);

	public final int value;

	private Level2(int value) {
		this.value = value;
	}

	@Override
	public final int getIndex() {
		return this.value;
	}
}
