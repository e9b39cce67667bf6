/*
 * Stand-in for every server the pharmacy app talks to: the e-refill pharmacy server (login,
 * profile, orders, refills by Rx number, drug info, agreement), the store lists, store options and
 * offers, the mail, new-Rx upload and push-token services, and the drug and offer images. Tests and
 * the start command run it in a JVM of its own, from the project root:
 *
 *   java stubs/server/StandInServer.java [data file, default stubs/server/data.xml] [state folder, default target/standin]
 *
 * It listens on https 127.0.0.1:443 (pharmacy, stores, mail), http 127.0.0.1:80 (push, images) and
 * https 127.0.0.2:80 (upload); stubs/hosts maps the host names. At start it makes, when missing, a
 * self-signed certificate (<state>/standin.p12) with keytool and a trust store for the app's JVM
 * (<state>/truststore.p12, password changeit). It answers from the data file, keeps what the app
 * sends in memory for the run, saves new-Rx photos in <state>/uploads/ and appends each recorded
 * action as one line to <state>/records.log (both emptied at start). It prints STAND-IN READY when
 * listening and runs until killed or until its standard input reaches end of file (unless that
 * input is /dev/null, as for a plain `&` in a script).
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
import static java.nio.charset.StandardCharsets.*;

public class StandInServer {
  static final String CODE = "LIB-7731", PASS = "changeit";
  static final String PHARMACY = "https://pharmacy.service.example/erefill/", STORES = "https://stores.service.example/";
  static final String[] HTTPS_HOSTS = {"pharmacy.service.example", "stores.service.example", "mail.service.example", "upload.service.example"};
  /** Store row elements the app reads, and the data attribute each comes from (user2 = hours). */
  static final String[][] STORE_FIELDS = {{"id", "id"}, {"name", "name"}, {"address1", "address1"}, {"address2", "address2"},
      {"city", "city"}, {"state", "state"}, {"zip", "zip"}, {"telephone", "phone"}, {"email", "email"}, {"user1", "refill"},
      {"user3", "login"}, {"user4", "flyer"}, {"user5", "tags"}, {"user6", "flyerid"}, {"user7", "delivery"},
      {"user8", "lat"}, {"user9", "lng"}, {"user10", "newrx"}, {"website", "website"}};

  record Req(Map<String, String> p, Map<String, byte[]> files, Headers headers) {
    String get(String k) { return p.getOrDefault(k, ""); }
  }
  record Reply(int status, String type, byte[] body) {}
  interface Route { Reply run(Req r) throws Exception; }

  static Document data;
  static Path state, log;
  static final Map<String, Route> routes = new HashMap<>();
  static final Set<String> ordered = new HashSet<>();          // rxids ordered during this run
  static final Map<String, String> tokens = new LinkedHashMap<>(); // push token -> active
  static final List<String> emails = new ArrayList<>();
  static int uploads = 0;

  public static void main(String[] args) throws Exception {
    Path dataFile = Path.of(args.length > 0 ? args[0] : "stubs/server/data.xml");
    state = Path.of(args.length > 1 ? args[1] : "target/standin");
    Files.createDirectories(state.resolve("uploads"));
    try (var old = Files.list(state.resolve("uploads"))) { old.forEach(f -> f.toFile().delete()); }
    log = Files.writeString(state.resolve("records.log"), "");
    data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile.toFile());
    SSLContext ssl = tls();
    addRoutes();
    var pool = Executors.newCachedThreadPool();
    for (HttpServer s : new HttpServer[] {HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0),
        HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), HttpsServer.create(new InetSocketAddress("127.0.0.2", 80), 0)}) {
      if (s instanceof HttpsServer h) h.setHttpsConfigurator(new HttpsConfigurator(ssl));
      String scheme = s instanceof HttpsServer ? "https" : "http";
      s.createContext("/", ex -> handle(ex, scheme));
      s.setExecutor(pool);
      s.start();
    }
    System.out.println("STAND-IN READY");
    System.out.flush();
    try {
      if (Files.readSymbolicLink(Path.of("/proc/self/fd/0")).toString().equals("/dev/null")) return;
    } catch (Exception e) { /* not Linux: watch stdin anyway */ }
    while (System.in.read() >= 0) {}
    System.exit(0);
  }

  // ---- Routes: "METHOD scheme://host[:port]/path" as the app writes the URL.
  static void addRoutes() throws IOException {
    routes.put("GET " + PHARMACY + "Amjaygetlogin", StandInServer::login);
    routes.put("GET " + PHARMACY + "Amjaymultigetprofile", StandInServer::profile);
    routes.put("GET " + PHARMACY + "Amjayorderrx", StandInServer::order);
    routes.put("GET " + PHARMACY + "Amjayorderbyrxnum", StandInServer::refill);
    routes.put("GET " + PHARMACY + "Amjaydruginfo", StandInServer::drugInfo);
    String agreement = first("agreement").getTextContent().trim();
    routes.put("GET " + PHARMACY + "agreement", r -> new Reply(200, "text/html; charset=utf-8", agreement.getBytes(UTF_8)));
    routes.put("GET " + STORES + "stores/list.php", StandInServer::storeList);
    routes.put("GET " + STORES + "stores/search.php", StandInServer::storeSearch);
    routes.put("GET " + STORES + "stores/services.php", r -> names(r, "service"));
    routes.put("GET " + STORES + "stores/languages.php", r -> names(r, "language"));
    routes.put("GET " + STORES + "centralprofile/getstoreoptions.php", StandInServer::storeOptions);
    routes.put("GET " + STORES + "offers/list.php", StandInServer::offers);
    routes.put("POST https://mail.service.example/send_email_from_pharmacy_app/send_mail.php", StandInServer::email);
    routes.put("POST https://upload.service.example:80/getnewrx", StandInServer::upload);
    routes.put("GET http://push.service.example/chain/receive_token.php", StandInServer::token);
    for (Element img : all("image")) {
      int size = Integer.parseInt(img.getAttribute("size")), rgb = Integer.decode(img.getAttribute("color"));
      var image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
      for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) image.setRGB(x, y, rgb);
      var png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      routes.put("GET http://pharmacy-images.example" + img.getAttribute("path"), r -> new Reply(200, "image/png", png.toByteArray()));
    }
  }

  static void handle(HttpExchange ex, String scheme) throws IOException {
    Reply rep;
    try {
      String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
      int port = ex.getLocalAddress().getPort();
      String key = ex.getRequestMethod() + " " + scheme + "://" + host + (port == (scheme.equals("https") ? 443 : 80) ? "" : ":" + port)
          + ex.getRequestURI().getRawPath();
      Route route = routes.get(key);
      byte[] body = ex.getRequestBody().readAllBytes();
      if (route == null) rep = new Reply(404, "text/plain", ("Not found: " + key).getBytes(UTF_8));
      else {
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) parse(new String(body, UTF_8), p);
        if (type.startsWith("multipart/form-data")) multipart(body, type, p, files);
        synchronized (routes) { rep = route.run(new Req(p, files, ex.getRequestHeaders())); }
      }
    } catch (Exception e) {
      e.printStackTrace();
      rep = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
    }
    ex.getResponseHeaders().set("Content-Type", rep.type());
    ex.sendResponseHeaders(rep.status(), rep.body().length == 0 ? -1 : rep.body().length);
    try (OutputStream out = ex.getResponseBody()) { out.write(rep.body()); }
  }

  // ---- Pharmacy server
  static Reply login(Req r) throws IOException {
    if (!CODE.equals(r.get("scode"))) return xml(error("Unknown pharmacy code"));
    Element p = patient(r);
    if (p == null) {
      record("login card=" + r.get("id") + " result=failed");
      return xml(error("Invalid card or PIN"));
    }
    String card = p.getAttribute("card");
    if (r.get("pinchange").equals("Ok") && !r.get("newpin").matches("\\d{4,8}")) return xml(error("The new PIN must have 4 to 8 digits"));
    record("login card=" + card + " result=ok");
    if (r.get("agree").equals("Agree")) {
      p.setAttribute("agreement", "1");
      record("agreement card=" + card);
    }
    if (r.get("pinchange").equals("Ok")) {
      p.setAttribute("pin", r.get("newpin"));
      p.setAttribute("passwordchange", "1");
      record("pinchange card=" + card);
    }
    StringBuilder b = new StringBuilder("<login><patients><row").append(attr("agreement", p.getAttribute("agreement")))
        .append(attr("passwordchange", p.getAttribute("passwordchange"))).append("/></patients><stores>");
    for (Element s : all("store"))
      if (!rxs(card, s.getAttribute("id")).isEmpty())
        b.append("<row").append(attr("storeidentifier", s.getAttribute("id"))).append(attr("name", s.getAttribute("name"))).append("/>");
    return xml(b + "</stores></login>");
  }

  /** The patient's address and, per requested store, a profile of its prescriptions followed by the store's refill settings. */
  static Reply profile(Req r) {
    Element p = patient(r);
    if (!CODE.equals(r.get("scode")) || p == null) return xml(error("Invalid card or PIN"));
    StringBuilder b = new StringBuilder("<root><patient><row");
    for (String a : new String[] {"email", "country", "province", "cityname=city", "line1", "line2", "phone"})
      b.append(attr(a.replaceFirst("=.*", ""), p.getAttribute(a.replaceFirst(".*=", ""))));
    b.append("/></patient>");
    for (String id : r.get("store").split(",")) {
      Element s = find("store", "id", id);
      if (s == null) continue;
      // Each pair is wrapped so that a profile's following <store> sibling is its own store only.
      b.append("<storeprofile><profile>");
      for (Element rx : rxs(p.getAttribute("card"), id)) b.append(row(rx, "card"));
      String tags = s.getAttribute("tags");
      b.append("</profile><store><row").append(attr("refillmessage", tag(tags, "RefillNote"))).append(attr("refilltitle", tag(tags, "RefillTitle")))
          .append(attr("delivery", s.getAttribute("delivery").equals("Y") ? "1" : "0")).append("/></store></storeprofile>");
    }
    return xml(b + "</root>");
  }

  static Reply order(Req r) throws IOException {
    Element p = patient(r), s = find("store", "id", r.get("store"));
    if (!CODE.equals(r.get("scode")) || p == null) return xml(error("Invalid card or PIN"));
    if (s == null) return xml(error("Unknown pharmacy"));
    if (!s.getAttribute("refill").equals("Y")) return xml(error("This pharmacy does not take refill orders"));
    if (r.get("rxids").isBlank()) return xml(error("No prescriptions were chosen"));
    StringBuilder b = new StringBuilder("<root><rxs>"), done = new StringBuilder();
    for (String id : r.get("rxids").split(",")) {
      Element rx = null;
      for (Element e : rxs(p.getAttribute("card"), s.getAttribute("id"))) if (e.getAttribute("rxid").equals(id)) rx = e;
      b.append(attempt(rx, id, "Unknown prescription", done));
    }
    record("order card=" + p.getAttribute("card") + " store=" + s.getAttribute("id") + " rxids=" + r.get("rxids") + " ordered=" + done
        + " pickupdelivery=" + r.get("pickupdelivery") + " email=" + r.get("email") + " deladdress=" + line(r.get("deladdress")) + " note=" + line(r.get("note")));
    return xml(b + "</rxs></root>");
  }

  static Reply refill(Req r) throws IOException {
    if (!CODE.equals(r.get("scode"))) return xml(error("Unknown pharmacy code"));
    if (r.get("rxnums").isBlank()) return xml(error("No Rx numbers were given"));
    Element s = storeByPhone(r.get("storetelephone"));
    StringBuilder b = new StringBuilder("<root><orderitems>"), done = new StringBuilder();
    for (String num : r.get("rxnums").split(",")) {
      num = num.trim();
      Element rx = s == null ? null : find("rx", "rxnumber", num);
      if (rx != null && !rx.getAttribute("storeidentifier").equals(s.getAttribute("id"))) rx = null;
      b.append(attempt(rx, num, s == null ? "Unknown pharmacy" : "No prescription with this Rx number at this pharmacy", done));
    }
    record("refill storetelephone=" + r.get("storetelephone") + " rxnums=" + r.get("rxnums") + " ordered=" + done
        + " telephone=" + r.get("telephone") + " email=" + r.get("email") + " pdel=" + r.get("pdel") + " note=" + line(r.get("note")));
    return xml(b + "</orderitems></root>");
  }

  /** One result row for an order of rx (null when unknown); successful ones are added to done. */
  static String attempt(Element rx, String asked, String unknown, StringBuilder done) {
    String status = "Ordered", message = "";
    if (rx == null) { status = "Failed"; message = unknown; }
    else if (rx.getAttribute("refillable").equalsIgnoreCase("N")) { status = "Not refillable"; message = rx.getAttribute("reason"); }
    else if (!ordered.add(rx.getAttribute("rxid"))) { status = "Already ordered"; message = "This prescription has already been ordered"; }
    else done.append(done.length() > 0 ? "," : "").append(asked);
    return "<row" + attr("rxnumber", rx == null ? asked : rx.getAttribute("rxnumber")) + attr("drugname", rx == null ? "" : rx.getAttribute("drugname"))
        + attr("status", status) + attr("message", message) + "/>";
  }

  static Reply drugInfo(Req r) {
    Element p = patient(r), c = find("counselling", "din", r.get("din"));
    if (p == null) return xml(error("Invalid card or PIN"));
    boolean has = rxs(p.getAttribute("card"), r.get("store")).stream().anyMatch(rx -> rx.getAttribute("din").equals(r.get("din")));
    if (!has) return xml(error("No prescription with this DIN at this pharmacy"));
    if (c == null) return xml(error("No drug information for this drug"));
    StringBuilder b = new StringBuilder("<druginfo><counselling>");
    for (Element row : children(c, "row")) b.append(row(row));
    return xml(b + "</counselling></druginfo>");
  }

  // ---- Stores
  static Reply storeList(Req r) {
    List<String> ids = Arrays.asList(r.get("ids").split(","));
    StringBuilder b = new StringBuilder("<stores>");
    for (Element s : all("store")) if (!r.p().containsKey("ids") || ids.contains(s.getAttribute("id"))) b.append(storeRow(s, null));
    return xml(b + "</stores>");
  }

  /** Stores filtered by city, postal code prefix or name (case-insensitive), nearest to lat/lng first. */
  static Reply storeSearch(Req r) {
    double lat, lng;
    try { lat = Double.parseDouble(r.get("lat")); lng = Double.parseDouble(r.get("lng")); }
    catch (NumberFormatException e) { return xml(error("lat and lng are needed")); }
    String city = r.get("city").trim(), zip = r.get("postalcode").replace(" ", ""), name = r.get("name").trim().toLowerCase();
    TreeMap<Double, Element> found = new TreeMap<>();
    for (Element s : all("store")) {
      if (!city.isEmpty() && !s.getAttribute("city").equalsIgnoreCase(city)) continue;
      if (!s.getAttribute("zip").replace(" ", "").toLowerCase().startsWith(zip.toLowerCase())) continue;
      if (!s.getAttribute("name").toLowerCase().contains(name)) continue;
      double la = Double.parseDouble(s.getAttribute("lat")), ln = Double.parseDouble(s.getAttribute("lng"));
      double h = Math.pow(Math.sin(Math.toRadians(la - lat) / 2), 2)
          + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(la)) * Math.pow(Math.sin(Math.toRadians(ln - lng) / 2), 2);
      double km = 2 * 6371 * Math.asin(Math.sqrt(h));
      while (found.containsKey(km)) km += 1e-9;
      found.put(km, s);
    }
    StringBuilder b = new StringBuilder("<stores>");
    found.forEach((km, s) -> b.append(storeRow(s, km)));
    return xml(b + "</stores>");
  }

  static String storeRow(Element s, Double km) {
    StringBuilder b = new StringBuilder("<row>");
    for (String[] f : STORE_FIELDS) if (!s.getAttribute(f[1]).isEmpty()) b.append(text(f[0], s.getAttribute(f[1])));
    for (Element h : children(s, "hours")) b.append("<user2>").append(inner(h)).append("</user2>");
    if (km != null) b.append(text("distance", String.format(Locale.ROOT, "%.3f", km)));
    return b + "</row>";
  }

  /** Services or languages of a store: rows of <name>. */
  static Reply names(Req r, String what) {
    Element s = find("store", "id", r.get("id"));
    if (s == null) return xml(error("Unknown pharmacy"));
    StringBuilder b = new StringBuilder("<" + what + "s>");
    for (Element e : children(s, what)) b.append("<row>").append(text("name", e.getTextContent().trim())).append("</row>");
    return xml(b + "</" + what + "s>");
  }

  static Reply storeOptions(Req r) {
    StringBuilder b = new StringBuilder("<storeoptions>");
    for (String phone : r.get("storephone").split(",")) {
      Element s = storeByPhone(phone);
      if (s != null) b.append("<store>").append(text("storephone", phoneId(s.getAttribute("phone")))).append(text("active", s.getAttribute("active")))
          .append(text("IVR", s.getAttribute("ivr"))).append(text("Offers", s.getAttribute("offers"))).append("</store>");
    }
    return xml(b + "</storeoptions>");
  }

  static Reply offers(Req r) {
    Element s = storeByPhone(r.get("storephone"));
    StringBuilder b = new StringBuilder("<offers>");
    for (Element o : s == null ? List.<Element>of() : children(s, "offer"))
      b.append("<offer>").append(text("smallimageurl", o.getAttribute("small"))).append(text("bigimageurl", o.getAttribute("big")))
          .append(text("offerdescription", o.getAttribute("description"))).append("</offer>");
    return xml(b + "</offers>");
  }

  // ---- Mail, upload, push
  static Reply email(Req r) throws IOException {
    if (!CODE.equals(r.get("scode"))) return plain("Error: unknown pharmacy code");
    if (r.get("message").isBlank()) return plain("Error: the message is empty");
    if (!r.get("subject_type").matches("refill|transfer")) return plain("Error: subject_type must be refill or transfer");
    emails.add(r.get("subject_type") + ": " + r.get("message"));
    record("email subject_type=" + r.get("subject_type") + " message=" + line(r.get("message")));
    return plain("ok");
  }

  static Reply upload(Req r) throws IOException {
    Map<String, String> args = new HashMap<>();
    parse(String.valueOf(r.headers().getFirst("X-erefill-args")), args);
    byte[] photo = r.files().get("file_contents");
    if (!CODE.equals(args.get("scode"))) return xml(error("Unknown pharmacy code"));
    if (photo == null || photo.length == 0) return xml(error("No photo was sent"));
    if (photo.length < 3 || (photo[0] & 0xff) != 0xff || (photo[1] & 0xff) != 0xd8) return xml(error("The photo is not a JPEG"));
    Element s = storeByPhone(r.get("storetelephone"));
    if (s == null) return xml(error("Unknown pharmacy phone " + r.get("storetelephone")));
    String file = "uploads/newrx-" + (++uploads) + ".jpg";
    Files.write(state.resolve(file), photo);
    record("upload storetelephone=" + r.get("storetelephone") + " store=" + s.getAttribute("id") + " bytes=" + photo.length + " file=" + file
        + " patname=" + line(r.get("patname")) + " phone=" + r.get("phone") + " note=" + line(r.get("Note")));
    return xml("<root><newrxitems><row" + attr("id", String.valueOf(uploads)) + attr("storetelephone", r.get("storetelephone"))
        + attr("patname", r.get("patname")) + attr("status", "Received") + "/></newrxitems></root>");
  }

  static Reply token(Req r) throws IOException {
    if (r.get("token").isBlank() || !r.get("active").matches("true|false")) return new Reply(400, "text/plain", "token and active=true|false are needed".getBytes(UTF_8));
    tokens.put(r.get("token"), r.get("active"));
    record("token token=" + r.get("token") + " active=" + r.get("active") + " type=" + r.get("type") + " build=" + r.get("build") + " bundle_id=" + r.get("bundle_id"));
    return plain("ok");
  }

  // ---- Data helpers
  static List<Element> all(String tag) { return children(data.getDocumentElement(), tag); }
  static Element first(String tag) { return all(tag).get(0); }

  static List<Element> children(Element parent, String tag) {
    List<Element> list = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element e && e.getTagName().equals(tag)) list.add(e);
    return list;
  }

  static Element find(String tag, String attr, String value) {
    for (Element e : all(tag)) if (!value.isEmpty() && e.getAttribute(attr).equals(value)) return e;
    return null;
  }

  static Element patient(Req r) {
    Element p = find("patient", "card", r.get("id"));
    return p != null && p.getAttribute("pin").equals(r.get("pin")) ? p : null;
  }

  static List<Element> rxs(String card, String storeId) {
    return all("rx").stream().filter(rx -> rx.getAttribute("card").equals(card) && rx.getAttribute("storeidentifier").equals(storeId)).toList();
  }

  /** A phone as the app's phoneAsStoreId gives it: digits only, without a leading country code 1. */
  static String phoneId(String phone) {
    String d = phone.replaceAll("\\D", "");
    return d.length() == 11 && d.startsWith("1") ? d.substring(1) : d;
  }

  static Element storeByPhone(String phone) {
    for (Element s : all("store")) if (!phone.isBlank() && phoneId(s.getAttribute("phone")).equals(phoneId(phone))) return s;
    return null;
  }

  static String tag(String tags, String name) {
    Matcher m = Pattern.compile("#" + name + "=([^#]*)").matcher(tags);
    return m.find() ? m.group(1) : "";
  }

  // ---- Output helpers (no whitespace between elements)
  static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
  }
  static String attr(String name, String value) { return " " + name + "=\"" + esc(value).replace("\n", "&#10;").replace("\r", "&#13;") + "\""; }
  static String text(String name, String value) { return "<" + name + ">" + esc(value) + "</" + name + ">"; }
  static String error(String message) { return "<error><row><row" + attr("error", message) + "/></row></error>"; }

  /** <row> with the element's attributes, leaving out the ones named. */
  static String row(Element e, String... skip) {
    StringBuilder b = new StringBuilder("<row");
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
      if (!Arrays.asList(skip).contains(attrs.item(i).getNodeName())) b.append(attr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue()));
    return b + "/>";
  }

  /** The content of an element as markup: child elements (without attributes) and text; blank text is left out. */
  static String inner(Element e) {
    StringBuilder b = new StringBuilder();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element c) b.append("<").append(c.getTagName()).append(">").append(inner(c)).append("</").append(c.getTagName()).append(">");
      else if (n instanceof Text t && !t.getData().isBlank()) b.append(esc(t.getData().trim()));
    }
    return b.toString();
  }

  static Reply xml(String body) { return new Reply(200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(UTF_8)); }
  static Reply plain(String body) { return new Reply(200, "text/plain; charset=utf-8", body.getBytes(UTF_8)); }
  static String line(String s) { return s.replace("\r", "").replace("\n", "\\n"); }

  static void record(String line) throws IOException {
    Files.writeString(log, line + "\n", StandardOpenOption.APPEND);
  }

  // ---- Request parsing
  static void parse(String query, Map<String, String> into) {
    if (query == null || query.isEmpty() || query.equals("null")) return;
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
    }
  }

  static void multipart(byte[] body, String type, Map<String, String> fields, Map<String, byte[]> files) {
    String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
    for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
      int end = part.indexOf("\r\n\r\n");
      Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
      if (!name.find()) continue;
      byte[] value = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(ISO_8859_1);
      if (part.substring(0, end).contains("filename=")) files.put(name.group(1), value);
      else fields.put(name.group(1), new String(value, UTF_8));
    }
  }

  // ---- TLS: a self-signed certificate for the https host names, and a trust store for the app.
  static SSLContext tls() throws Exception {
    Path keys = state.resolve("standin.p12"), trust = state.resolve("truststore.p12");
    boolean made = false;
    if (!Files.exists(keys)) {
      String san = "SAN=dns:localhost,dns:" + String.join(",dns:", HTTPS_HOSTS);
      Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "standin",
          "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=Stand-in servers", "-ext", san, "-keystore", keys.toString(),
          "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start();
      p.getOutputStream().close();
      p.getInputStream().transferTo(System.err);
      if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
      made = true;
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keys)) { ks.load(in, PASS.toCharArray()); }
    if (made || !Files.exists(trust)) {
      KeyStore ts = KeyStore.getInstance("PKCS12");
      ts.load(null, null);
      ts.setCertificateEntry("standin", ks.getCertificate("standin"));
      try (OutputStream out = Files.newOutputStream(trust)) { ts.store(out, PASS.toCharArray()); }
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASS.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    return ssl;
  }
}
