// Stand-in for the SDK's HTTP server (CompareConstant.BASE_URL), which cannot be had: it keeps companies,
// users' tokens, known devices, bindings, firmware and received files, and answers each call from what it holds
// in the envelope the SDK reads ({code, message, data}; 200 is success). It listens on this machine only.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class SdkServer {
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final File folder;
    /** companyId to sign */
    public final Map<String, String> companies = new HashMap<>();
    /** token to phone number */
    public final Map<String, String> tokens = new HashMap<>();
    /** device numbers this server knows */
    public final Set<String> devices = new TreeSet<>();
    /** device number to {phone number, device name} */
    public final Map<String, String[]> bindings = new LinkedHashMap<>();
    /** device name prefix to {new firmware alias, file name under firmware/} */
    public final Map<String, String[]> firmware = new HashMap<>();
    /** phone number to each device status synced, in the order received */
    public final Map<String, List<JsonObject>> statuses = new java.util.concurrent.ConcurrentHashMap<>();

    public SdkServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Files received from the phone number, by name. */
    public File received(String phoneNumber, String name) {
        return new File(folder, "files/" + phoneNumber + "/" + name);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        Object answer;
        try {
            answer = answer(exchange, path, body);
        } catch (RuntimeException e) {
            answer = envelope(500, String.valueOf(e), null);
        }
        if (answer instanceof byte[]) {
            send(exchange, 200, (byte[]) answer);
        } else {
            send(exchange, 200, gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object answer(HttpExchange exchange, String path, byte[] body) throws IOException {
        if (path.startsWith("/firmware/")) {
            return Files.readAllBytes(new File(folder, path).toPath());
        }
        if (path.equals("/members/user/oapi/changeToken")) {
            String companyId = exchange.getRequestHeaders().getFirst("companyId");
            String sign = exchange.getRequestHeaders().getFirst("sign");
            if (sign == null || !sign.equals(companies.get(companyId))) {
                return envelope(1001, "签名错误", null);
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, json(body).get("phoneNumber").getAsString());
            return envelope(200, "成功", token);
        }
        String phone = exchange.getRequestHeaders().getFirst("phoneNumber");
        if (phone == null || !phone.equals(tokens.get(exchange.getRequestHeaders().getFirst("token")))) {
            return envelope(401, "token无效", null);
        }
        if (path.equals("/split")) {
            return split(exchange, phone, body);
        }
        if (path.equals("/filectl/file/api/upload")) {
            Part part = multipart(exchange, body, "file");
            File file = received(phone, new File(part.filename).getName());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), part.data);
            return envelope(200, "上传成功", null);
        }
        JsonObject request = json(body);
        switch (path) {
            case "/dress/device/api/userDevice": {
                Map<String, String> device = new HashMap<>();
                bindings.forEach((sn, owner) -> {
                    if (owner[0].equals(phone)) {
                        device.put("deviceSn", sn);
                        device.put("deviceName", owner[1]);
                    }
                });
                return envelope(200, "成功", device);
            }
            case "/dress/device/api/filterDevices": {
                List<String> allowed = new ArrayList<>();
                request.getAsJsonArray("deviceSns").forEach(e -> {
                    String[] owner = bindings.get(e.getAsString());
                    if (devices.contains(e.getAsString()) && (owner == null || owner[0].equals(phone))) {
                        allowed.add(e.getAsString());
                    }
                });
                return envelope(200, "成功", allowed);
            }
            case "/dress/device/api/bind": {
                String sn = request.get("deviceSn").getAsString();
                String[] owner = bindings.get(sn);
                if (!devices.contains(sn)) {
                    return envelope(1003, "设备不存在", null);
                }
                if (owner != null && !owner[0].equals(phone)) {
                    return envelope(1004, "设备已被其他用户绑定", null);
                }
                bindings.values().removeIf(o -> o[0].equals(phone));
                bindings.put(sn, new String[]{phone, request.get("deviceName").getAsString()});
                return envelope(200, "绑定成功", null);
            }
            case "/dress/device/api/unbind": {
                String[] owner = bindings.get(request.get("deviceSn").getAsString());
                if (owner == null || !owner[0].equals(phone)) {
                    return envelope(1005, "没有绑定设备", null);
                }
                bindings.remove(request.get("deviceSn").getAsString());
                return envelope(200, "解绑成功", null);
            }
            case "/dress/device/api/ota": {
                // the SDK sends the device number here; the bound device's name tells its model
                String sent = request.get("deviceName").getAsString();
                String name = bindings.containsKey(sent) ? bindings.get(sent)[1] : sent;
                Map<String, String> ota = new HashMap<>();
                ota.put("currentFirmwareAlias", request.get("firmwareVersion").getAsString());
                firmware.forEach((prefix, newest) -> {
                    if (name.startsWith(prefix)) {
                        ota.put("newFirmwareAlias", newest[0]);
                        ota.put("url", baseUrl() + "/firmware/" + newest[1]);
                    }
                });
                return envelope(200, "成功", ota);
            }
            case "/dress/device/api/sync":
                statuses.computeIfAbsent(phone, p -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(request);
                return envelope(200, "成功", null);
            default:
                return envelope(404, "没有这个接口 " + path, null);
        }
    }

    /** A chunk of UploadServerUtils.uploadSplitFile: chunk i of n is appended; the last one completes the file. */
    private Object split(HttpExchange exchange, String phone, byte[] body) throws IOException {
        Part part = multipart(exchange, body, "multipartFile");
        int index = Integer.parseInt(exchange.getRequestHeaders().getFirst("fileindex"));
        File file = received(phone, part.filename);
        File partial = new File(file.getPath() + ".part");
        partial.getParentFile().mkdirs();
        if (index == 1) {
            Files.deleteIfExists(partial.toPath());
        }
        Files.write(partial.toPath(), part.data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        if (index == Integer.parseInt(exchange.getRequestHeaders().getFirst("packtotal"))) {
            if (partial.length() != Long.parseLong(exchange.getRequestHeaders().getFirst("filesize"))) {
                return Map.of("status", 1, "message", "文件长度不符");
            }
            Files.move(partial.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return Map.of("status", 0);
    }

    private JsonObject json(byte[] body) {
        JsonObject object = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        return object == null ? new JsonObject() : object;
    }

    private static Map<String, Object> envelope(int code, String message, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("message", message);
        map.put("data", data);
        return map;
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static class Part {
        String filename;
        byte[] data;
    }

    /** The named part of a multipart/form-data body. */
    private static Part multipart(HttpExchange exchange, byte[] body, String name) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String section : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headersEnd = section.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !section.contains("name=\"" + name + "\"")) continue;
            Part part = new Part();
            String headers = section.substring(0, headersEnd);
            int f = headers.indexOf("filename=\"");
            part.filename = f < 0 ? name : headers.substring(f + 10, headers.indexOf('"', f + 10));
            String content = section.substring(headersEnd + 4, section.length() - 2);
            part.data = content.getBytes(StandardCharsets.ISO_8859_1);
            return part;
        }
        throw new IllegalArgumentException("no part " + name);
    }
}
