/*
 * Adds header and footer ValueType panels to EntitySync's state.
 */
package app.engine;

public final class ToolbarState extends EntitySync {

    public ValueType headerPanel;
    public ValueType footerPanel;
}
