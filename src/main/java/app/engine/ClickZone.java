package app.engine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The link part of a kind-11 element's document: a text template with %NAME% placeholders, the
 * named values that fill them (Jobs: NamedPriority for numbers, whose priority is the value), and
 * the link's area as fractions of the element (x, y, width, height). Element.formatText fills the
 * template, getIdValues reads the numbers and hitTest tests the area. EventQueue, the document's
 * download, is one.
 */
public class ClickZone {
    public String template;
    public ArrayList params = new ArrayList();
    public float[] bounds;

    /**
     * The named values by name as the template shows them: a number (a param whose execute()
     * returns 0) as its priority in decimal, any other as its description.
     */
    public final HashMap values() {
        HashMap values = new HashMap();
        for (Object param : this.params) {
            Job job = (Job) param;
            values.put(job.name, job.execute() == 0 ? Integer.toString(job.getPriority()) : job.getDescription());
        }
        return values;
    }
}
