package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app maker's back-end (which cannot be had): its data. Reads the small data files
 * beside this class (apps.json, fandecks.json, products.json, calculator.json, inspirations.json,
 * stores.json) and answers in the reply shapes the app parses. An entry carrying "apps" belongs
 * only to those app ids; a string starting with "/app-images/" is an image on this server and gets
 * the server's own address; a document's "changed" date tells whether it changed since a date.
 */
final class BackendData {

    static final String IMAGES = "/app-images/";

    private final JsonObject apps = load("apps.json");
    private final JsonObject fandecks = load("fandecks.json");
    private final JsonObject stores = load("stores.json");
    private final Map<String, JsonObject> documents = Map.of(
            "products", load("products.json"),
            "calculator", load("calculator.json"),
            "inspirations", load("inspirations.json"));
    /** http://localhost:port of the image server, put before every "/app-images/..." path. */
    private final String imageHost;

    BackendData(String imageHost) {
        this.imageHost = imageHost;
    }

    private static JsonObject load(String name) {
        try (InputStream in = BackendData.class.getResourceAsStream(name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("stand-in server data file " + name + " unreadable", e);
        }
    }

    static Date parseDate(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setLenient(false);
        return format.parse(text);
    }

    boolean knowsApp(String appId) {
        return appId != null && apps.has(appId);
    }

    boolean isDocument(String name) {
        return documents.containsKey(name);
    }

    /** The settings object of v2/appsettings. */
    String settings(String appId) {
        return forApp(apps.get(appId), appId).toString();
    }

    /**
     * Reply of fandecks?appId=: all fandecks of the app (the app wipes and refills its tables), or
     * an empty body when none changed after {@code since}. A fandeck marked coverOnlyInDetail is
     * listed without cover, so the app asks fandecks/{id} for it.
     */
    String fandeckList(String appId, Date since) throws ParseException {
        JsonArray list = new JsonArray();
        boolean changed = since == null;
        for (JsonElement e : appFandecks(appId)) {
            JsonObject fandeck = e.getAsJsonObject();
            changed = changed || parseDate(fandeck.get("lastupdate").getAsString()).after(since);
            JsonObject item = new JsonObject();
            for (String key : new String[] {"id", "lastupdate", "sortorder", "name", "description"}) {
                item.add(key, fandeck.get(key));
            }
            boolean listCover = !fandeck.has("coverOnlyInDetail");
            item.add("cover", listCover ? fandeck.get("cover") : new JsonPrimitive(""));
            list.add(item);
        }
        if (!changed) {
            return "";
        }
        JsonObject reply = new JsonObject();
        reply.add("fandecks", list);
        return reply.toString();
    }

    /** Reply of fandecks/{id}: name and cover, or null for an unknown fandeck. */
    String fandeckDetail(long id) {
        JsonObject fandeck = fandeck(id);
        if (fandeck == null) {
            return null;
        }
        JsonObject reply = new JsonObject();
        reply.add("name", fandeck.get("name"));
        reply.add("cover", fandeck.get("cover"));
        return forApp(reply, null).toString();
    }

    private JsonObject fandeck(long id) {
        for (JsonElement e : fandecks.getAsJsonArray("fandecks")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray appFandecks(String appId) {
        return forApp(fandecks.get("fandecks"), appId).getAsJsonArray();
    }

    /**
     * Reply of v2/apps/{appId}/fandecks/{fandeckId}/strips/getAllByApplicationId2: one element per
     * colour of the app's fandecks (fandeck 0 = all of them) in display order, or null when the
     * fandeck is not one of the app's. Lab, XYZ and CMYK are worked out from the RGB of the data.
     */
    String colours(String appId, long fandeckId) {
        JsonArray reply = new JsonArray();
        boolean found = fandeckId == 0;
        for (JsonElement e : appFandecks(appId)) {
            JsonObject fandeck = e.getAsJsonObject();
            String id = fandeck.get("id").getAsString();
            if (fandeckId != 0 && fandeck.get("id").getAsLong() != fandeckId) {
                continue;
            }
            found = true;
            for (Map.Entry<String, JsonElement> stripe : fandeck.getAsJsonObject("stripes").entrySet()) {
                for (JsonElement c : stripe.getValue().getAsJsonArray()) {
                    JsonArray colour = c.getAsJsonArray();
                    String rgb = colour.get(2).getAsString();
                    JsonObject item = new JsonObject();
                    item.addProperty("fandeckId", id);
                    item.addProperty("stripName", stripe.getKey());
                    item.addProperty("name", colour.get(0).getAsString());
                    item.addProperty("colorCode", colour.get(1).getAsString());
                    item.addProperty("colorRGB", rgb);
                    String[] values = colourValues(rgb);
                    item.addProperty("colorLAB", values[0]);
                    item.addProperty("colorXYZ", values[1]);
                    item.addProperty("colorCMYK", values[2]);
                    item.addProperty("custom", "");
                    reply.add(item);
                }
            }
        }
        return found ? reply.toString() : null;
    }

    /** Lab (D65), XYZ (0-100, D50 as the app reads it) and CMYK (percent) of an sRGB "r;g;b", each as "a;b;c[;d]". */
    static String[] colourValues(String rgb) {
        String[] parts = rgb.split(";");
        double[] c = new double[3];
        double[] lin = new double[3];
        for (int i = 0; i < 3; i++) {
            c[i] = Integer.parseInt(parts[i].trim()) / 255.0;
            lin[i] = c[i] <= 0.04045 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        }
        double x = (0.4124 * lin[0] + 0.3576 * lin[1] + 0.1805 * lin[2]) * 100;
        double y = (0.2126 * lin[0] + 0.7152 * lin[1] + 0.0722 * lin[2]) * 100;
        double z = (0.0193 * lin[0] + 0.1192 * lin[1] + 0.9505 * lin[2]) * 100;
        double fx = labF(x / 95.047), fy = labF(y / 100.0), fz = labF(z / 108.883);
        double k = 1 - Math.max(c[0], Math.max(c[1], c[2]));
        double[] cmy = new double[3];
        for (int i = 0; i < 3; i++) {
            cmy[i] = k >= 1 ? 0 : (1 - c[i] - k) / (1 - k) * 100;
        }
        return new String[] {
                String.format(Locale.US, "%.2f;%.2f;%.2f", 116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz)),
                String.format(Locale.US, "%.2f;%.2f;%.2f",
                        (0.4360747 * lin[0] + 0.3850649 * lin[1] + 0.1430804 * lin[2]) * 100,
                        (0.2225045 * lin[0] + 0.7168786 * lin[1] + 0.0606169 * lin[2]) * 100,
                        (0.0139322 * lin[0] + 0.0971045 * lin[1] + 0.7141733 * lin[2]) * 100),
                String.format(Locale.US, "%.1f;%.1f;%.1f;%.1f", cmy[0], cmy[1], cmy[2], k * 100)};
    }

    private static double labF(double t) {
        return t > 0.008856 ? Math.cbrt(t) : 7.787 * t + 16.0 / 116;
    }

    /**
     * Reply of products / calculator / inspirations?appId=: the app's part of the document, or an
     * empty body when it has not changed after {@code since}.
     */
    String document(String name, String appId, Date since) throws ParseException {
        JsonObject document = documents.get(name);
        if (since != null && !parseDate(document.get("changed").getAsString()).after(since)) {
            return "";
        }
        JsonObject reply = forApp(document, appId).getAsJsonObject();
        reply.remove("changed");
        return reply.toString();
    }

    /**
     * Reply of stores?appId=: the app's stores inside the box, as the XML the app's SAX parser
     * reads. With a product id each store tells whether it has that product.
     */
    String stores(String appId, double minLat, double maxLat, double minLon, double maxLon, Long productId) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><locations>");
        for (JsonElement e : forApp(stores.get("stores"), appId).getAsJsonArray()) {
            JsonObject store = e.getAsJsonObject();
            double lat = store.get("lat").getAsDouble();
            double lon = store.get("long").getAsDouble();
            if (lat < minLat || lat > maxLat || lon < minLon || lon > maxLon) {
                continue;
            }
            boolean available = productId == null
                    || store.getAsJsonArray("products").contains(new JsonPrimitive(productId));
            xml.append("<location>");
            for (String tag : new String[] {"lat", "long", "companyname", "address1", "address2", "postal", "county",
                    "city", "country", "phone", "email", "internet", "extra1", "extra2", "extra3"}) {
                String text = store.has(tag) ? store.get(tag).getAsString() : "";
                xml.append('<').append(tag).append('>').append(escapeXml(text)).append("</").append(tag).append('>');
            }
            xml.append("<isProductAvailable>").append(available).append("</isProductAvailable></location>");
        }
        return xml.append("</locations>").toString();
    }

    static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A copy of {@code e} with what belongs to other apps left out (an object whose "apps" lacks
     * appId; a null appId keeps all), the "apps" marks dropped and image paths made URLs.
     */
    JsonElement forApp(JsonElement e, String appId) {
        if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) {
                if (belongs(item, appId)) {
                    copy.add(forApp(item, appId));
                }
            }
            return copy;
        }
        if (e.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> member : e.getAsJsonObject().entrySet()) {
                if (!member.getKey().equals("apps") && belongs(member.getValue(), appId)) {
                    copy.add(member.getKey(), forApp(member.getValue(), appId));
                }
            }
            return copy;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith(IMAGES)) {
            return new JsonPrimitive(imageHost + e.getAsString());
        }
        return e;
    }

    private static boolean belongs(JsonElement e, String appId) {
        return appId == null || !e.isJsonObject() || !e.getAsJsonObject().has("apps")
                || e.getAsJsonObject().getAsJsonArray("apps").contains(new JsonPrimitive(appId));
    }
}
