// Stand-in for the app's web service (sign-in, orders and lookups, uploads): one HTTPS server that
// answers for service.example, transport-api.example, delivery.example and sync.example, routed by path.
// Its state starts from the data file and changes with what the app sends; it lives in memory.
//
// java -cp classes:json.jar StandInServer <data.json> <keystore.p12> <storepass>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {

    private static final String APK_URL = "https://service.example/webapi/microtransportwcf.svc/downloadapk";

    private static JSONObject data;
    private static Path dataDir;
    private static final Map<String, JSONObject> tokens = new HashMap<>();   // token -> profile
    private static final Set<String> closedAssets = new HashSet<>();

    /** What a handler answers: status, content type, body, and the note for the log line. */
    private static class Reply {
        int code;
        String type;
        byte[] body;
        String note;

        Reply(int code, String type, byte[] body, String note) {
            this.code = code;
            this.type = type;
            this.body = body;
            this.note = note;
        }
    }

    public static void main(String[] args) throws Exception {
        Path dataFile = Path.of(args[0]).toAbsolutePath();
        dataDir = dataFile.getParent();
        data = new JSONObject(Files.readString(dataFile));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, args[2].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("READY");
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getQuery();
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = route(ex, path, query == null ? "" : query, body);
        } catch (Exception e) {
            reply = new Reply(500, null, null, e.toString());
        }
        if (reply.type != null) {
            ex.getResponseHeaders().set("Content-Type", reply.type);
        }
        boolean empty = reply.body == null || reply.body.length == 0;
        ex.sendResponseHeaders(reply.code, empty ? -1 : reply.body.length);
        if (!empty) {
            ex.getResponseBody().write(reply.body);
        }
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + " " + path
                + (query == null ? "" : "?" + query) + " -> " + reply.code + " " + reply.note);
        System.out.flush();
    }

    private static Reply route(HttpExchange ex, String path, String query, byte[] body) throws IOException {
        String[] seg = path.replaceFirst("^/webapi/[^/]+\\.svc/", "").split("/", 2);
        String command = seg[0];
        String arg = seg.length > 1 ? seg[1] : "";
        String auth = ex.getRequestHeaders().getFirst("Authorization");

        switch (command) {
            case "login": {
                JSONObject user = userFor(auth);
                if (user == null) {
                    return status(401, "wrong user or password");
                }
                JSONObject profile = newProfile(user, user.getString("UserId"));
                return json(new JSONObject().put("LoginResult", profile),
                        "signed in " + profile.getString("UserId") + " (" + profile.getString("AppStartPage") + ")");
            }
            case "logintrip": {
                String assetId = data.getJSONObject("trips").optString(arg, null);
                if (assetId == null) {
                    return status(404, "unknown trip " + arg);
                }
                JSONObject owner = null;
                for (Object u : data.getJSONArray("users")) {
                    if (((JSONObject) u).getString("HRAssetId").equals(assetId)) {
                        owner = (JSONObject) u;
                    }
                }
                JSONObject profile = newProfile(owner, arg);
                return json(new JSONObject().put("LoginTripResult", profile), "signed in trip " + arg + " of " + assetId);
            }
            case "changepassword": {
                JSONObject user = userFor(auth);
                if (user == null) {
                    return status(401, "wrong user or password");
                }
                String newPassword = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("NewPassword");
                boolean changed = !newPassword.isEmpty();
                if (changed) {
                    user.put("Password", newPassword);
                }
                return json(new JSONObject().put("ChangePasswordResult", changed),
                        changed ? "password of " + user.getString("UserId") + " changed" : "refused empty password");
            }
        }

        if (userFor(auth) == null && !tokens.containsKey(ex.getRequestHeaders().getFirst("Token"))) {
            return status(401, "no valid Authorization or Token");
        }

        switch (command) {
            case "closetrip": {
                JSONObject asset = data.getJSONObject("assets").optJSONObject(arg);
                if (asset == null) {
                    return status(404, "unknown asset " + arg);
                }
                int undelivered = 0;
                for (JSONObject order : orders(asset)) {
                    if (order.optString("DeliveredDate").isEmpty()) {
                        undelivered++;
                    }
                }
                if (undelivered == 0) {
                    closedAssets.add(arg);
                }
                return json(new JSONObject().put("CloseTripResult", undelivered == 0),
                        undelivered == 0 ? "closed trip of " + arg : "refused, " + undelivered + " orders undelivered");
            }
            case "tripdocuments": {
                JSONArray list = new JSONArray();
                for (Object d : documents(arg)) {
                    JSONObject doc = (JSONObject) d;
                    list.put(new JSONObject().put("TripDocumentId", doc.getString("TripDocumentId"))
                            .put("DocumentName", doc.getString("DocumentName")));
                }
                return json(new JSONObject().put("GetTripDocumentsResult", list), list.length() + " documents of " + arg);
            }
            case "tripdocument": {
                for (String vehicleDetailId : data.getJSONObject("documents").keySet()) {
                    for (Object d : documents(vehicleDetailId)) {
                        JSONObject doc = (JSONObject) d;
                        if (doc.getString("TripDocumentId").equals(arg)) {
                            String name = doc.getString("DocumentName");
                            String type = URLConnection.guessContentTypeFromName(name);
                            return new Reply(200, type == null ? "application/octet-stream" : type,
                                    doc.getString("Content").getBytes(StandardCharsets.UTF_8), "sent " + name);
                        }
                    }
                }
                return status(404, "unknown document " + arg);
            }
            case "appversion": {
                String version = data.getJSONObject("app").getString("Version");
                return json(new JSONObject().put("GetAppVersionResult",
                        new JSONObject().put("Version", version).put("ApkUrl", APK_URL)), "version " + version);
            }
            case "downloadapk": {
                Path apk = dataDir.resolve(data.getJSONObject("app").getString("Apk")).normalize();
                if (!Files.exists(apk)) {
                    return status(404, "no APK at " + apk);
                }
                byte[] bytes = Files.readAllBytes(apk);
                return new Reply(200, "application/vnd.android.package-archive", bytes, "sent APK (" + bytes.length + " bytes)");
            }
            case "driverordersV2": {
                JSONObject asset = data.getJSONObject("assets").optJSONObject(arg);
                if (asset == null) {
                    return status(404, "unknown asset " + arg);
                }
                JSONArray list = new JSONArray();
                if (!closedAssets.contains(arg)) {
                    for (JSONObject stop : stops(asset)) {
                        for (Object o : stop.getJSONArray("Orders")) {
                            list.put(served(asset, stop, (JSONObject) o));
                        }
                    }
                }
                return json(new JSONObject().put("GetDriverOrdersV2Result", list),
                        list.length() + " orders of " + arg + (closedAssets.contains(arg) ? " (trip closed)" : ""));
            }
            case "operators": {
                JSONArray list = data.getJSONArray("operators");
                return json(new JSONObject().put("GetOperatorsResult", list), list.length() + " operators");
            }
            case "types": {
                Matcher m = Pattern.compile("(?:^|&)typetypeid=([^&]*)").matcher(query);
                String typeType = m.find() ? m.group(1) : "";
                JSONArray list = data.getJSONObject("types").optJSONArray(typeType);
                list = list == null ? new JSONArray() : list;
                return json(new JSONObject().put("GetTypesResult", list), list.length() + " types");
            }
            case "DeliverOrderV3":
            case "DeliverOrderV2": {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type == null || !type.startsWith("multipart/form-data; boundary=")) {
                    return status(415, "no multipart boundary in Content-Type " + type);
                }
                Map<String, String> fields = new HashMap<>();
                int images = 0;
                for (String[] part : multipart(body)) {
                    if (part[1] != null) {
                        images++;
                    } else {
                        fields.put(part[0], part[2]);
                    }
                }
                String waybillNo = fields.get("WaybillNo");
                JSONObject order = null;
                for (JSONObject asset : assets()) {
                    for (JSONObject o : orders(asset)) {
                        if (o.getString("WaybillNo").equals(waybillNo)) {
                            order = o;
                        }
                    }
                }
                if (order == null) {
                    return new Reply(404, "application/json", "\"Order not found\"".getBytes(StandardCharsets.UTF_8),
                            "unknown waybill " + waybillNo);
                }
                order.put("DeliveredDate", fields.get("DeliveredDate"));
                String note = "delivered " + waybillNo + " (" + images + " images, status " + fields.get("DeliveryStatusId") + ")";
                if (command.equals("DeliverOrderV2")) {
                    return new Reply(200, "application/json", "\"Success\"".getBytes(StandardCharsets.UTF_8), note);
                }
                return json(new JSONObject(), note);
            }
            case "LocationUpdate":
            case "LocationTracker": {
                String key = command.equals("LocationUpdate") ? "locationUpdates" : "locationTracker";
                JSONArray list = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray(key);
                StringBuilder note = new StringBuilder("received " + list.length() + " locations");
                for (Object l : list) {
                    note.append(" at ").append(((JSONObject) l).optString("ReportDate"));
                }
                return json(new JSONObject(), note.toString());
            }
            case "EventUpdate": {
                StringBuilder note = new StringBuilder();
                for (Object e : new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("eventUpdates")) {
                    JSONObject event = (JSONObject) e;
                    String type = event.getString("EventType");
                    String field = type.equals("CHECKIN") ? "CheckInTime"
                            : type.equals("OFFLOAD") ? "OffloadingStart" : type.equals("CHECKOUT") ? "CheckOutTime" : null;
                    JSONObject stop = stop(event.getString("VehicleRouteDetailId"));
                    if (field != null && stop != null) {
                        for (JSONObject order : orders(stop)) {
                            order.put(field, event.getString("EventDate"));
                        }
                    }
                    note.append(note.length() == 0 ? "" : "; ").append(type).append(" ")
                            .append(event.getString("VehicleRouteDetailId")).append(" at ").append(event.getString("EventDate"))
                            .append(field == null || stop == null ? " (ignored)" : "");
                }
                return json(new JSONObject(), note.toString());
            }
            case "SavePayment": {
                JSONObject payment = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("Payment");
                JSONObject stop = stop(payment.getString("VehicleRouteDetailId"));
                if (stop == null) {
                    return status(404, "unknown stop " + payment.getString("VehicleRouteDetailId"));
                }
                for (JSONObject order : orders(stop)) {
                    order.put("IsPaid", "y");
                }
                return json(new JSONObject(), "paid " + payment.getString("VehicleRouteDetailId")
                        + " (collected " + payment.optString("IsCollected") + ", amount " + payment.optString("CollectedAmount") + ")");
            }
            case "SaveQC": {
                JSONObject qc = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("vehicleDetailQC");
                String vehicleDetailId = qc.getString("VehicleDetailId");
                for (JSONObject asset : assets()) {
                    if (asset.getString("VehicleDetailId").equals(vehicleDetailId)) {
                        for (JSONObject order : orders(asset)) {
                            order.put("QCBy", qc.getString("QCBy"));
                        }
                    }
                }
                return json(new JSONObject(), "QC of " + vehicleDetailId + " by " + qc.getString("QCBy"));
            }
            case "DeliveryRate": {
                JSONObject rate = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("deliveryRateModel");
                return json(new JSONObject(), "rate " + rate.get("DeliveryRate") + " for " + rate.getString("WaybillNo"));
            }
            default:
                return status(404, "unknown path");
        }
    }

    /** The user the header "UserId:base64(Password)" names, or null. */
    private static JSONObject userFor(String auth) {
        if (auth == null || auth.lastIndexOf(':') < 0) {
            return null;
        }
        String userId = auth.substring(0, auth.lastIndexOf(':'));
        String password;
        try {
            password = new String(Base64.getDecoder().decode(auth.substring(auth.lastIndexOf(':') + 1)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (Object u : data.getJSONArray("users")) {
            JSONObject user = (JSONObject) u;
            if (user.getString("UserId").equals(userId) && user.getString("Password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    /** The user's profile without the password, signed in as userId with a new token. */
    private static JSONObject newProfile(JSONObject user, String userId) {
        JSONObject profile = new JSONObject(user.toMap());
        profile.remove("Password");
        profile.put("UserId", userId).put("Token", UUID.randomUUID().toString());
        tokens.put(profile.getString("Token"), profile);
        return profile;
    }

    /** An order as the app reads it: every field, asset and stop values merged in, the ETA as "/Date(ms)/". */
    private static JSONObject served(JSONObject asset, JSONObject stop, JSONObject order) {
        JSONObject out = new JSONObject();
        for (String key : new String[] {"WaybillNo", "Destination", "Customer", "CustomerCode", "DeliveryNo",
                "OrderDescription", "HWB", "MasterWaybillNo", "ContainerNumber", "ContainerType", "ContainerSize",
                "WeightUnit", "ExternalCustomerRef", "VehicleIDNumber", "LoadingFinishDate", "VehicleDetailId", "HasAVL",
                "VehicleRouteDetailId", "ArabicName", "CheckOutTime", "CheckInTime", "DeliveredDate", "OffloadingStart",
                "OrderStateId", "QCBy", "Shipper", "TrailerNumber", "Note1", "Point"}) {
            out.put(key, "");
        }
        out.put("OperatorRequired", false).put("TotalItems", 0).put("TotalWeight", 0).put("DocumentsCount", 0)
                .put("TakeDeliveryRate", 0).put("IsCOD", "0").put("IsPaid", "0").put("OrderType", "Delivery")
                .put("OrderDetails", new JSONArray());
        for (JSONObject from : new JSONObject[] {asset, stop, order}) {
            for (String key : from.keySet()) {
                if (!key.equals("Stops") && !key.equals("Orders")) {
                    out.put(key, from.get(key));
                }
            }
        }
        return out.put("ETAAtPOD_utc", "/Date(" + out.get("ETAAtPOD_utc") + ")/");
    }

    private static List<JSONObject> assets() {
        List<JSONObject> list = new ArrayList<>();
        for (String id : data.getJSONObject("assets").keySet()) {
            list.add(data.getJSONObject("assets").getJSONObject(id));
        }
        return list;
    }

    private static List<JSONObject> stops(JSONObject asset) {
        List<JSONObject> list = new ArrayList<>();
        for (Object s : asset.getJSONArray("Stops")) {
            list.add((JSONObject) s);
        }
        return list;
    }

    /** The orders of an asset (all its stops) or of one stop. */
    private static List<JSONObject> orders(JSONObject assetOrStop) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject stop : assetOrStop.has("Stops") ? stops(assetOrStop) : List.of(assetOrStop)) {
            for (Object o : stop.getJSONArray("Orders")) {
                list.add((JSONObject) o);
            }
        }
        return list;
    }

    private static JSONObject stop(String vehicleRouteDetailId) {
        for (JSONObject asset : assets()) {
            for (JSONObject stop : stops(asset)) {
                if (stop.getString("VehicleRouteDetailId").equals(vehicleRouteDetailId)) {
                    return stop;
                }
            }
        }
        return null;
    }

    private static JSONArray documents(String vehicleDetailId) {
        JSONArray list = data.getJSONObject("documents").optJSONArray(vehicleDetailId);
        return list == null ? new JSONArray() : list;
    }

    /** Parts of a multipart/form-data body as {name, filename or null, text}; the boundary is the first line. */
    private static List<String[]> multipart(byte[] body) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = s.substring(0, s.indexOf("\r\n")).trim();
        List<String[]> parts = new ArrayList<>();
        for (String part : s.split(Pattern.quote(delimiter))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String head = part.substring(0, end);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            String text = part.substring(end + 4, part.length() - 2);
            parts.add(new String[] {name.find() ? name.group(1) : "", file.find() ? file.group(1) : null,
                    new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)});
        }
        return parts;
    }

    private static Reply json(JSONObject answer, String note) {
        return new Reply(200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8), note);
    }

    private static Reply status(int code, String note) {
        return new Reply(code, null, null, note);
    }
}
