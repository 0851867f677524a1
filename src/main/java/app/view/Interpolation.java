package app.view;

/**
 * Some files reach app.view.ViewUtils as Interpolation.ViewUtils. The nested class adds nothing:
 * it only names ViewUtils's statics (loadTitleScreen, screenState, interpolateHeight, ...), which
 * stay ViewUtils's own.
 */
public final class Interpolation {

    private Interpolation() {
    }

    public static final class ViewUtils extends app.view.ViewUtils {

        private ViewUtils() {
        }
    }
}
