package app.engine;

import app.json.JsonObject;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The download of a kind-11 element's document (ops 1130 and 1150). state 0 waits for the
 * document (pending), 1 for its images, 2 is loaded; 100 no data, 101 no image loaded, 102 a
 * document that does not parse. SceneNode2 steps it each frame and builds the element's children
 * from entries (images) and extras (text lines).
 *
 * The document is a JSON object: "images" holds objects with a "url" and "bounds", "texts"
 * objects with "text", "font" (a key into the element's int attributes), "align", "valign" and
 * "bounds"; bounds are x, y, width and height as fractions of the element's size.
 */
public final class EventQueue extends ClickZone {
    public int state;
    public String url;
    public DownloadResult pending;
    /** The images: DefinitionLoaders whose model is the image's download. */
    public ArrayList entries = new ArrayList();
    /** The text lines, DocumentLabels. */
    public ArrayList extras = new ArrayList();

    /** Drops the address, the document download and everything parsed from it. */
    public final void reset() {
        this.url = null;
        this.pending = null;
        this.entries = new ArrayList();
        this.extras = new ArrayList();
    }

    /**
     * Reads the document and starts a download on requests for each image. A document that is not
     * a JSON object of that form, or an image address that is not a URL, throws
     * UnsupportedEncodingException, as SharedState does for text that is not JSON.
     */
    public final void parse(SharedState document, RequestQueue requests) throws UnsupportedEncodingException {
        JSONObject root = ((JsonObject) document.data).json;
        try {
            JSONArray images = root.optJSONArray("images");
            for (int i = 0; images != null && i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                DefinitionLoader entry = new DefinitionLoader();
                entry.matrix = bounds(image);
                if (requests != null) {
                    entry.model = requests.submit(new URL(image.getString("url")));
                }
                this.entries.add(entry);
            }

            JSONArray texts = root.optJSONArray("texts");
            for (int i = 0; texts != null && i < texts.length(); i++) {
                JSONObject text = texts.getJSONObject(i);
                DocumentLabel label = new DocumentLabel();
                label.values = bounds(text);
                label.name = text.getString("text");
                label.flags = text.optInt("font", 0);
                label.count = text.optInt("align", 0);
                label.offset = text.optInt("valign", 0);
                this.extras.add(label);
            }
        } catch (JSONException | MalformedURLException e) {
            throw new UnsupportedEncodingException(e.getMessage());
        }
    }

    static float[] bounds(JSONObject item) throws JSONException {
        JSONArray values = item.getJSONArray("bounds");
        float[] bounds = new float[4];
        for (int i = 0; i < 4; i++) {
            bounds[i] = (float) values.getDouble(i);
        }
        return bounds;
    }
}
