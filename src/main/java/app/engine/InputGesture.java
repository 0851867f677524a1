/*
 * Four input gestures, each with a code and a weight; getIndex returns the weight, not the code.
 */
package app.engine;

public enum InputGesture implements Indexed {
    TAP(1, 1),
    HOLD(0, 2),
    DRAG(3, 3),
    FLICK(2, 10);

    public final int code;
    public final int weight;

    InputGesture(int _code, int _weight) {
        this.code = _code;
        this.weight = _weight;
    }

    @Override
    public final int getIndex() {
        return this.weight;
    }
}
