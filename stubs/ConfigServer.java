// 替身：远程配置主机和问题反馈接口（本机 HTTPS，证书为 stubs/localhost.p12）。
// 以 GET /<文件名> 提供 stubs/ 下的 *.json 配置和 *.apk 更新包，接收 POST /feedback 的 JSON 反馈并记下。
// 单独运行：java stubs/ConfigServer.java（在项目根目录）；测试和启动器在进程内启动它。
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ConfigServer {
    // 与 res/values/strings.xml 中 remote_config_base 的端口一致
    public static final int PORT = 8443;
    private static final File DIR = new File("stubs");
    private static final char[] PASSWORD = "coreview".toCharArray();

    // 文件名 -> 内容；测试可以替换或删除其中的文档
    public final Map<String, byte[]> documents = new ConcurrentHashMap<>();
    // 收到的反馈正文
    public final List<String> feedback = new CopyOnWriteArrayList<>();
    private boolean printFeedback;
    private HttpsServer server;

    public ConfigServer() throws Exception {
        for (File file : DIR.listFiles()) {
            if (file.getName().endsWith(".json") || file.getName().endsWith(".apk")) {
                documents.put(file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
    }

    public void putDocument(String name, String json) {
        documents.put(name, json.getBytes(StandardCharsets.UTF_8));
    }

    public ConfigServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "localhost.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    answer(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws Exception {
        String name = exchange.getRequestURI().getPath().substring(1);
        if ("POST".equals(exchange.getRequestMethod()) && "feedback".equals(name)) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            String text = body.toString(StandardCharsets.UTF_8);
            feedback.add(text);
            if (printFeedback) {
                System.out.println("feedback: " + text);
            }
            send(exchange, 200, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] document = "GET".equals(exchange.getRequestMethod()) ? documents.get(name) : null;
        if (document == null) {
            send(exchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, document);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        ConfigServer stub = new ConfigServer();
        stub.printFeedback = true;
        stub.start();
        System.out.println("config stub on https://localhost:" + PORT + "/ serving " + stub.documents.keySet());
    }
}
