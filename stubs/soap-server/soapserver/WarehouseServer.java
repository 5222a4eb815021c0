/*
 * A small stand-in of the company's warehouse SOAP web service, for running and testing the app
 * here, where the real service does not exist. It serves the nine methods the app calls
 * (LogIn, GetTasks, GetTaskInfo, GetDictionary, GetItemByBarcode, GetItemByTrayBarcode,
 * CheckItemOnPallet, CreateNewTask, TaskDone) on POST /base/ws/TSD_service.1cws, answers from the
 * data file warehouse-data.xml, and keeps what the app reports in memory.
 *
 * Wire format: SOAP 1.1. The Body's first element is the method; its child elements are the
 * parameters. The reply is <m:NameResponse><m:return>fields</m:return></m:NameResponse>, where a
 * field with children is an object, a text field is a value, and an empty element stands for an
 * empty list or an empty value (the app's client reads it as "anyType{}").
 *
 * Run: java -cp CLASSES soapserver.WarehouseServer PORT [DATA_FILE]
 */
package soapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class WarehouseServer {
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String DEFAULT_NS = "http://ws.example/TSDservice_ws";
    static final String PATH = "/base/ws/TSD_service.1cws";
    static final List<String> METHODS = List.of("LogIn", "GetTasks", "GetTaskInfo", "GetDictionary",
            "GetItemByBarcode", "GetItemByTrayBarcode", "CheckItemOnPallet", "CreateNewTask", "TaskDone");
    static final List<String> TASK_TYPES = List.of("ShipPK", "AccRC", "ShipRC", "AccRaw", "TransRawProd", "TransRawWH", "Invent");
    static final List<String> DICT_TYPES = List.of("Warehouse", "Division", "Car", "Packing");

    private final HttpServer http;
    private final Element data;
    private final String webCredentials;
    private final Set<String> doneTasks = new HashSet<>();
    private final List<Map.Entry<String, Map<String, String>>> requests = new ArrayList<>();

    private WarehouseServer(HttpServer http, Element data) {
        this.http = http;
        this.data = data;
        String user = data.hasAttribute("webUser") ? data.getAttribute("webUser") : "WebUser";
        this.webCredentials = user + ":" + data.getAttribute("webPassword");
    }

    /** Starts serving on 127.0.0.1:port (0 = a free port) with the given data file. */
    public static WarehouseServer start(int port, Path dataFile) {
        try {
            Element root = parse(new InputSource(dataFile.toUri().toString())).getDocumentElement();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            WarehouseServer server = new WarehouseServer(http, root);
            http.createContext(PATH, server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + dataFile + ": " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Parameters (name -> text) of every request of this method received so far, in order. */
    public synchronized List<Map<String, String>> received(String method) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> r : requests)
            if (r.getKey().equals(method)) result.add(Collections.unmodifiableMap(new LinkedHashMap<>(r.getValue())));
        return result;
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: WarehouseServer PORT [DATA_FILE]");
            System.exit(2);
        }
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/soap-server/warehouse-data.xml");
        WarehouseServer server = start(Integer.parseInt(args[0]), dataFile);
        System.out.println("Serving http://127.0.0.1:" + server.port() + PATH);
        Thread.currentThread().join();
    }

    // ---- HTTP and SOAP envelope ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, HttpURLConnection.HTTP_BAD_METHOD, "");
                return;
            }
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"TSD_service\"");
                send(ex, HttpURLConnection.HTTP_UNAUTHORIZED, "");
                return;
            }
            Element method;
            try {
                method = bodyMethod(parse(new InputSource(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))));
            } catch (Exception e) {
                send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, fault("soap:Client", "Malformed request: " + e.getMessage()));
                return;
            }
            String name = method.getLocalName();
            if (!METHODS.contains(name)) {
                send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, fault("soap:Client", "Unknown method " + name));
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (Element p : children(method, null)) params.put(p.getLocalName(), p.getTextContent());
            El ret;
            synchronized (this) {
                requests.add(Map.entry(name, params));
                try {
                    ret = call(name, params);
                } catch (RuntimeException e) {
                    send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, fault("soap:Server", "Server error: " + e));
                    return;
                }
            }
            String ns = method.getNamespaceURI() != null ? method.getNamespaceURI() : DEFAULT_NS;
            StringBuilder out = new StringBuilder("<m:" + name + "Response xmlns:m=\"" + esc(ns) + "\">");
            ret.write(out);
            send(ex, HttpURLConnection.HTTP_OK, envelope(out.append("</m:").append(name).append("Response>").toString()));
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            return webCredentials.equals(new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static Element bodyMethod(Document doc) {
        Element env = doc.getDocumentElement();
        if (!"Envelope".equals(env.getLocalName())) throw new IllegalArgumentException("no soap Envelope");
        for (Element body : children(env, "Body"))
            for (Element method : children(body, null)) return method;
        throw new IllegalArgumentException("no method element in soap Body");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    private static String fault(String code, String message) {
        return envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + esc(message)
                + "</faultstring></soap:Fault>");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    // ---- The nine methods ----

    private El call(String method, Map<String, String> p) {
        String login = p.getOrDefault("Login", "");
        if (method.equals("LogIn")) {
            Element user = find("user", "login", login);
            return user != null && user.getAttribute("password").equals(p.getOrDefault("Password", ""))
                    ? ok() : fail("Неверный логин или пароль");
        }
        if (find("user", "login", login) == null) return fail("Пользователь \"" + login + "\" не найден");
        switch (method) {
            case "GetTasks": return getTasks(p.getOrDefault("Type", ""));
            case "GetTaskInfo": return getTaskInfo(p.getOrDefault("TaskGUID", ""), p.getOrDefault("Type", ""));
            case "GetDictionary": return getDictionary(p.getOrDefault("Type", ""));
            case "GetItemByBarcode": return getItemByBarcode(p.getOrDefault("BarCode", "").trim());
            case "GetItemByTrayBarcode": return getItemByTrayBarcode(p.getOrDefault("BarCode", "").trim());
            case "CheckItemOnPallet": return checkItemOnPallet(p.getOrDefault("BarCode", "").trim(), p.getOrDefault("Code", ""));
            case "CreateNewTask": return createNewTask(p);
            default: return taskDone(p);
        }
    }

    private El getTasks(String typeList) {
        List<String> types = parseList(typeList, TASK_TYPES);
        if (types == null) return fail("Неизвестный тип задания в списке \"" + typeList + "\"");
        El list = new El("ListTaskInfo");
        for (Element t : children(data, "task")) {
            if (!types.contains(t.getAttribute("type")) || doneTasks.contains(t.getAttribute("guid"))) continue;
            El info = new El("TaskInfo").add("GUID", t.getAttribute("guid")).add("Number", t.getAttribute("number"))
                    .add("Date", t.getAttribute("date")).add("DocType", t.getAttribute("type"))
                    .add("Comment", t.getAttribute("comment")).add("PickUpNumber", t.getAttribute("pickUpNumber"))
                    .add("InventLocation", t.getAttribute("inventLocation")).add("Warehouse", t.getAttribute("warehouse"));
            if (t.hasAttribute("consignor")) info.add("Consignor", t.getAttribute("consignor"));
            if (t.hasAttribute("consignee")) info.add("Consignee", t.getAttribute("consignee"));
            list.add(info.add("DocBarCode", t.getAttribute("docBarcode")));
        }
        return ok().add(list);
    }

    private El getTaskInfo(String guid, String type) {
        Element task = find("task", "guid", guid);
        if (task == null) return fail("Задание \"" + guid + "\" не найдено");
        String taskType = task.getAttribute("type");
        if (!TASK_TYPES.contains(type)) return fail("Неизвестный тип задания \"" + type + "\"");
        if (!taskType.equals(type)) return fail("Задание \"" + guid + "\" имеет тип " + taskType + ", а не " + type);
        boolean batches = taskType.equals("AccRaw") || taskType.startsWith("TransRaw");
        El list = new El("ListItem");
        for (Element line : children(task, "line")) {
            Element pallet = find("pallet", "barcode", line.getAttribute("pallet"));
            if (!line.hasAttribute("item") && pallet != null) {
                for (Element pl : children(pallet, "line"))
                    list.add(onPallet(itemRow(pl.getAttribute("item")).add("Amount", pl.getAttribute("amount")), pallet));
                continue;
            }
            El row = itemRow(line.getAttribute("item")).add("Amount", line.getAttribute("amount"));
            if (pallet != null) onPallet(row, pallet);
            for (String[] f : new String[][] {{"section", "Section"}, {"priority", "Priority"}, {"price", "Price"}})
                if (line.hasAttribute(f[0])) row.add(f[1], line.getAttribute(f[0]));
            if (batches) {
                El batchList = new El("BatchList");
                for (Element b : children(line, "batch"))
                    batchList.add(batch(b, b.getAttribute("amount"), b.hasAttribute("amountFact") ? b.getAttribute("amountFact") : "0"));
                row.add(batchList);
            }
            list.add(row);
        }
        return ok().add(new El("TaskInfo").add("GUID", guid).add("Number", task.getAttribute("number"))
                .add("DocType", taskType).add(list));
    }

    private El getDictionary(String typeList) {
        List<String> types = parseList(typeList, DICT_TYPES);
        if (types == null) return fail("Неизвестный тип справочника в списке \"" + typeList + "\"");
        El list = new El("DictionaryList");
        for (Element d : children(data, "dict")) {
            if (!types.contains(d.getAttribute("type"))) continue;
            El entry = new El("Dictionary").add("Type", d.getAttribute("type")).add("Name", d.getAttribute("name"))
                    .add("GUID", d.getAttribute("guid"));
            if (d.hasAttribute("prop1")) entry.add("Prop1", d.getAttribute("prop1"));
            list.add(entry);
        }
        return ok().add(list);
    }

    private El getItemByBarcode(String barcode) {
        Element item = null;
        for (Element i : children(data, "item"))
            for (Element b : children(i, "barcode"))
                if (b.getTextContent().trim().equals(barcode)) item = i;
        // A 23... weight label carries the item code; the app itself sends that code alone.
        String code = barcode.startsWith("23") && barcode.length() == 13 ? barcode.substring(2, 8).replaceFirst("^0+", "") : barcode;
        if (item == null) item = find("item", "axCode", code);
        if (item == null) item = find("item", "code", code);
        if (barcode.isEmpty() || item == null) return fail("Товар со штрихкодом \"" + barcode + "\" не найден");
        return ok().add(item(item).add(unit(item)).rename("ItemByBarCode"));
    }

    private El getItemByTrayBarcode(String barcode) {
        El list = new El("ListItemInTray");
        if (barcode.startsWith("25")) {
            Element pallet = find("pallet", "barcode", barcode);
            if (pallet == null) return fail("Паллета \"" + barcode + "\" не найдена");
            for (Element pl : children(pallet, "line")) {
                El row = itemRow(pl.getAttribute("item")).add("TrayBarCode", barcode).add("Amount", pl.getAttribute("amount"));
                // An empty date would reach the app as "anyType{}", so an undated pallet leaves it out.
                if (!pallet.getAttribute("date").isEmpty()) row.add("ProdDateBegin", pallet.getAttribute("date"));
                if (!pallet.getAttribute("prodDateEnd").isEmpty()) row.add("ProdDateEnd", pallet.getAttribute("prodDateEnd"));
                list.add(row.rename("ItemInTray"));
            }
        } else if (barcode.startsWith("26")) {
            Element group = find("group", "barcode", barcode);
            if (group == null) return fail("Групповой штрихкод \"" + barcode + "\" не найден");
            for (Element gl : children(group, "line"))
                list.add(itemRow(gl.getAttribute("item")).add("TrayBarCode", barcode)
                        .add(new El("BatchList").add(batch(gl, gl.getAttribute("amount"), gl.getAttribute("amount"))))
                        .rename("ItemInTray"));
        } else {
            return fail("Штрихкод \"" + barcode + "\" не является штрихкодом паллеты (25...) или группы (26...)");
        }
        return ok().add(list);
    }

    private El checkItemOnPallet(String barcode, String itemCode) {
        Element pallet = barcode.startsWith("25") ? find("pallet", "barcode", barcode) : null;
        if (pallet == null) return fail("Паллета \"" + barcode + "\" не найдена");
        for (Element pl : children(pallet, "line")) {
            if (!pl.getAttribute("item").equals(itemCode)) continue;
            El ok = ok();
            if (!pallet.getAttribute("date").isEmpty()) ok.add("ProdDateBegin", pallet.getAttribute("date"));
            if (!pallet.getAttribute("prodDateEnd").isEmpty()) ok.add("ProdDateEnd", pallet.getAttribute("prodDateEnd"));
            return ok;
        }
        return fail("Товар \"" + itemCode + "\" отсутствует на паллете");
    }

    private El createNewTask(Map<String, String> p) {
        String type = p.getOrDefault("Type", "");
        if (!TASK_TYPES.contains(type)) return fail("Неизвестный тип задания \"" + type + "\"");
        int items = countItems(p.get("ItemList"));
        if (items < 0) return fail("Список ItemList не является XML");
        // TaskID is "<load id>_<task id>"; a downloaded ShipPK/TransRaw task is finished this way.
        String taskId = p.getOrDefault("TaskID", "");
        Element task = find("task", "guid", taskId.substring(taskId.indexOf('_') + 1));
        if (task != null) doneTasks.add(task.getAttribute("guid"));
        System.out.printf("CreateNewTask %s type=%s items=%d%s%n  %s%n", taskId, type, items,
                task != null ? " (finishes " + task.getAttribute("guid") + ")" : "", p);
        return ok();
    }

    private El taskDone(Map<String, String> p) {
        String guid = p.getOrDefault("TaskGUID", "");
        Element task = find("task", "guid", guid);
        if (task == null) return fail("Задание \"" + guid + "\" не найдено");
        String type = p.getOrDefault("Type", "");
        if (!task.getAttribute("type").equals(type)) return fail("Задание \"" + guid + "\" имеет тип " + task.getAttribute("type") + ", а не " + type);
        int items = countItems(p.get("ItemList"));
        if (items < 0) return fail("Список ItemList не является XML");
        boolean partial = "false".equals(p.get("Complete"));
        if (!partial) doneTasks.add(guid);
        System.out.printf("TaskDone %s type=%s items=%d %s%n  %s%n", guid, type, items, partial ? "(partial, stays open)" : "(done)", p);
        return ok();
    }

    // ---- Reply pieces ----

    private static El ok() {
        return new El("return").add("Result", "true").add("ErrorMessage", "");
    }

    private static El fail(String message) {
        return new El("return").add("Result", "false").add("ErrorMessage", message);
    }

    /** A row with the item's Unit and Item, as task, pallet and group rows carry them. */
    private El itemRow(String code) {
        Element item = find("item", "code", code);
        if (item == null) throw new IllegalStateException("data file: unknown item " + code);
        return new El("TaskItem").add(unit(item)).add(item(item));
    }

    /** The pallet fields of a task row whose goods stand on that pallet. */
    private static El onPallet(El row, Element pallet) {
        return row.add("BarCode", pallet.getAttribute("barcode")).add("Date", pallet.getAttribute("date"))
                .add("PalletWeight", pallet.getAttribute("weight"));
    }

    private static El unit(Element item) {
        El unit = new El("Unit").add("Name", item.getAttribute("unit"));
        return item.hasAttribute("unitWeight") ? unit.add("Weight", item.getAttribute("unitWeight")) : unit;
    }

    private static El item(Element item) {
        El barcodes = new El("BarCodes");
        for (Element b : children(item, "barcode")) barcodes.add("BarCode", b.getTextContent().trim());
        return new El("Item").add("Code", item.getAttribute("code")).add("Name", item.getAttribute("name"))
                .add("AxCode", item.getAttribute("axCode")).add("Mercury", flag(item, "mercury"))
                .add("isWeight", flag(item, "weight")).add("AccWithoutPallets", flag(item, "accWithoutPallets")).add(barcodes);
    }

    private static El batch(Element b, String amount, String amountFact) {
        El batch = new El("Batch").add("GUID1C", b.getAttribute("guid1C"))
                .add("BatchType", b.hasAttribute("batchType") ? b.getAttribute("batchType") : "None")
                .add("ProdDateBegin", b.getAttribute("prodDateBegin"));
        // An empty ProdDateEnd would reach the app as "anyType{}", so it is left out instead.
        if (!b.getAttribute("prodDateEnd").isEmpty()) batch.add("ProdDateEnd", b.getAttribute("prodDateEnd"));
        return batch.add("Pallets", b.getAttribute("pallets")).add("Amount", amount).add("AmountFact", amountFact);
    }

    private static String flag(Element e, String attr) {
        return String.valueOf("true".equals(e.getAttribute(attr)));
    }

    // ---- Data and XML helpers ----

    private Element find(String tag, String attr, String value) {
        for (Element e : children(data, tag)) if (e.getAttribute(attr).equals(value)) return e;
        return null;
    }

    /** The names of a comma list, all of which must be known; an empty list means all of them. */
    private static List<String> parseList(String csv, List<String> known) {
        if (csv.isBlank()) return known;
        List<String> names = new ArrayList<>();
        for (String s : csv.split(",")) {
            if (!known.contains(s.trim())) return null;
            names.add(s.trim());
        }
        return names;
    }

    /** Number of Item elements in the ItemList XML, or -1 when it does not parse. */
    private static int countItems(String itemList) {
        try {
            return children(parse(new InputSource(new StringReader(itemList == null ? "" : itemList))).getDocumentElement(), "Item").size();
        } catch (Exception e) {
            return -1;
        }
    }

    private static Document parse(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler()); // throw on errors, print nothing
        return builder.parse(source);
    }

    /** Child elements of parent with the given local name, or all of them for null. */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || name.equals(((Element) n).getLocalName()))) result.add((Element) n);
        return result;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A reply element: text, or child elements; neither makes an empty element. */
    static final class El {
        String name;
        final String text;
        final List<El> kids = new ArrayList<>();

        El(String name) {
            this(name, "");
        }

        El(String name, String text) {
            this.name = name;
            this.text = text;
        }

        El add(String name, String text) {
            return add(new El(name, text));
        }

        El add(El child) {
            kids.add(child);
            return this;
        }

        El rename(String newName) {
            name = newName;
            return this;
        }

        void write(StringBuilder out) {
            if (kids.isEmpty() && text.isEmpty()) {
                out.append("<m:").append(name).append("/>");
                return;
            }
            out.append("<m:").append(name).append('>').append(esc(text));
            for (El k : kids) k.write(out);
            out.append("</m:").append(name).append('>');
        }
    }
}
