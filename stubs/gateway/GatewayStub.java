package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 替身网关：代替 CNPC、建行、工行、威富通、陕西信合的支付平台，只用于测试和示例，不是真实的平台。
 * 在 127.0.0.1:18080（config.json 中的地址）上应答，订单保存在内存中，每个应答都由请求和已有订单算出。
 * 替身网关从不自行把订单置为已支付：只有测试代码可以把订单号加入 PAID。
 */
public class GatewayStub {

	public static final int PORT = 18080;

	/**
	 * 已支付的订单号，只由测试代码加入
	 */
	public static final Set<String> PAID = ConcurrentHashMap.newKeySet();

	private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis());

	private static Properties keys;

	private static HttpServer server;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("替身网关已启动：http://127.0.0.1:" + PORT);
	}

	/**
	 * 启动替身网关，已启动时不再启动
	 */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		keys = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get("stubs/keys.properties"), StandardCharsets.UTF_8)) {
			keys.load(reader);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/wft/gateway", new WftGateway());
		server.createContext("/cnpc/", new CnpcGateway());
		server.createContext("/ccb/", new CcbGateway());
		server.createContext("/sxxh/", new SxxhGateway());
		server.createContext("/icbc/", new IcbcGateway());
		server.start();
	}

	static String key(String name) {
		return keys.getProperty(name);
	}

	/**
	 * 平台流水号
	 */
	static String nextSeq() {
		return String.valueOf(SEQ.incrementAndGet());
	}

	static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * 拆分 k=v&k=v，每对在第一个 = 处分开，decode 为 true 时做 URL 解码
	 */
	static Map<String, String> pairs(String text, boolean decode) throws IOException {
		Map<String, String> map = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				String value = pair.substring(i + 1);
				map.put(pair.substring(0, i), decode ? URLDecoder.decode(value, "UTF-8") : value);
			}
		}
		return map;
	}

	static void reply(HttpExchange ex, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * 按 key 排序拼成 k=v&k=v，跳过 skip 和 null；keepEmpty 为 false 时也跳过空值
	 */
	static String sortedPairs(Map<String, String> params, String skip, boolean keepEmpty) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
			if (e.getKey().equals(skip) || e.getValue() == null || (!keepEmpty && e.getValue().isEmpty())) {
				continue;
			}
			sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	static String md5Hex(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String rsaSign(String text, String privateKey) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
		s.update(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(s.sign());
	}

	static boolean rsaVerify(String text, String sign, String publicKey) {
		try {
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
			s.update(text.getBytes(StandardCharsets.UTF_8));
			return s.verify(Base64.getDecoder().decode(sign));
		} catch (Exception e) {
			return false;
		}
	}
}
