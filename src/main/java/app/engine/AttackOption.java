/*
 * Five attack-option settings, each carrying a fixed int value from 0 to 4 that getIndex returns
 * for the Indexed interface.
 */
package app.engine;

public enum AttackOption implements Indexed {
    AttackOption_dependsOnCombatLevels(0),
    AttackOption_alwaysRightClick(1),
    AttackOption_alwaysLeftClick(2),
    AttackOption_hidden(3),
    AttackOption_default(4),;

    public final int value;

    AttackOption(int value) {
        this.value = value;
    }

    @Override
    public final int getIndex() {
        return this.value;
    }
}
