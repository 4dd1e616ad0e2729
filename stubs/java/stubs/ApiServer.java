/*
 * Stand-in for the app's backend API, which lives on a network that can't be reached here. A small
 * HTTP server (the JDK's com.sun.net.httpserver) serving every path of AndroidConfig under /api/,
 * with the parameters InternetConnectUtils sends. It starts from stubs/seed.json, keeps its state
 * in memory and works out each reply from the request and that state. request-code prints the
 * code to the server's output in place of an SMS gateway; wechat/login-or-register stands in for
 * the WeChat sign-in service.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	static final long TOKEN_TTL = 2 * 3600 * 1000L;
	static final int PAGE_SIZE = 10;

	private final HttpServer server;
	private final PrintStream out;
	private final String seedFile;
	private final SecureRandom random = new SecureRandom();

	private JSONObject products;
	private JSONArray devices;
	private List<User> users;
	private Map<String, Session> sessions;
	private Map<String, String> codes;
	private List<JSONObject> orders;
	private List<JSONObject> joinApplies;
	private List<JSONObject> feedbacks;
	private int nextId;

	static class User {
		int id;
		String phone, password, wechat, nickname, avatar = "";
		int rewards;
		BigDecimal balance = BigDecimal.ZERO;
		JSONObject deposit;
		List<JSONObject> history = new ArrayList<>();
		List<Record> records = new ArrayList<>();
	}

	static class Record {
		int id, productId, status;
		JSONObject device;
		long startAt;
		Long endAt;
	}

	static class Session {
		User user;
		long expiresAt;
	}

	/** A refusal: its code is both the HTTP status and the body's status_code. */
	static class Refusal extends RuntimeException {
		final int code;

		Refusal(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public ApiServer(String host, int port, String seedFile, PrintStream out) throws IOException, JSONException {
		this.out = out;
		this.seedFile = seedFile;
		reset();
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Back to the seed data: every account, session and record made since is gone. */
	public synchronized void reset() throws IOException, JSONException {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
		products = seed.getJSONObject("products");
		devices = seed.getJSONArray("devices");
		users = new ArrayList<>();
		sessions = new HashMap<>();
		codes = new HashMap<>();
		orders = new ArrayList<>();
		joinApplies = new ArrayList<>();
		feedbacks = new ArrayList<>();
		nextId = 1;
		JSONArray accounts = seed.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			User u = newUser();
			u.phone = a.getString("phone");
			u.password = a.getString("password");
			u.nickname = a.getString("nickname");
			u.balance = new BigDecimal(a.getString("balance"));
			u.rewards = a.optInt("rewards");
			u.deposit = a.optJSONObject("deposit");
		}
	}

	/** Lets a test age a token past its lifetime. */
	public synchronized void expire(String token) {
		Session s = sessions.get(token);
		if (s != null) {
			s.expiresAt = System.currentTimeMillis() - 1;
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String reply;
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath().substring("/api/".length());
			JSONObject body = new JSONObject().put("status_code", 200);
			route(path, p, body);
			reply = body.toString();
		} catch (Refusal r) {
			status = r.code;
			reply = "{\"status_code\":" + r.code + ",\"message\":" + JSONObject.quote(r.getMessage()) + "}";
		} catch (JSONException e) {
			status = 500;
			reply = "{\"status_code\":500,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private void route(String path, Map<String, String> p, JSONObject body) throws JSONException {
		switch (path) {
			case "request-code": {
				String phone = required(p, "phone", "请输入手机号");
				String type = p.getOrDefault("type", "");
				if (!type.equals("1") && !type.equals("3")) {
					throw new Refusal(422, "验证码类型错误");
				}
				if (type.equals("3") && byPhone(phone) == null) {
					throw new Refusal(422, "该手机号未注册");
				}
				String code = String.format("%06d", random.nextInt(1000000));
				codes.put(phone + "/" + type, code);
				out.println("SMS to " + phone + ": " + code);
				body.put("message", "验证码已发送");
				return;
			}
			case "register": {
				String phone = required(p, "phone", "请输入手机号");
				String password = required(p, "password", "请输入密码");
				checkCode(phone, "1", p);
				if (byPhone(phone) != null) {
					throw new Refusal(422, "该手机号已注册");
				}
				User u = newUser();
				u.phone = phone;
				u.password = password;
				u.nickname = "用户" + phone.substring(Math.max(0, phone.length() - 4));
				body.put("message", "注册成功").put("data", tokenData(u));
				return;
			}
			case "auth/reset": {
				String phone = required(p, "phone", "请输入手机号");
				String password = required(p, "password", "请输入密码");
				checkCode(phone, "3", p);
				User u = byPhone(phone);
				if (u == null) {
					throw new Refusal(422, "该手机号未注册");
				}
				u.password = password;
				body.put("message", "密码已重置").put("data", tokenData(u));
				return;
			}
			case "login": {
				User u = byPhone(required(p, "phone", "请输入手机号"));
				if (u == null || !u.password.equals(p.get("password"))) {
					throw new Refusal(422, "手机号或密码错误");
				}
				body.put("message", "登录成功").put("data", tokenData(u));
				return;
			}
			case "wechat/login-or-register": {
				String code = required(p, "code", "授权码缺失");
				User u = null;
				// The sign-in code itself is kept as the account's WeChat identity, unlike WeChat,
				// where a code can be used only once and the server trades it for the user's
				// openid, so one WeChat user keeps one account. Here a new code on each sign-in
				// makes a new user, and only a repeated code finds the earlier account.
				for (User each : users) {
					if (code.equals(each.wechat)) {
						u = each;
					}
				}
				if (u == null) {
					u = newUser();
					u.wechat = code;
					u.nickname = "微信用户" + u.id;
				}
				body.put("message", "登录成功").put("data", tokenData(u));
				return;
			}
			case "device/search": {
				double lat = number(p, "lat", null).doubleValue();
				double lng = number(p, "lng", null).doubleValue();
				List<JSONObject> near = new ArrayList<>();
				for (int i = 0; i < devices.length(); i++) {
					JSONObject d = new JSONObject(devices.getJSONObject(i).toString());
					double metres = distance(lat, lng, d.getDouble("lat"), d.getDouble("lng"));
					if (metres <= 50000) {
						near.add(d.put("distance", Math.round(metres)));
					}
				}
				near.sort((a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
				body.put("data", new JSONArray(near));
				return;
			}
			case "refresh-token": {
				Session s = sessions.remove(p.getOrDefault("token", ""));
				if (s == null) {
					throw new Refusal(401, "登录已失效，请重新登录");
				}
				body.put("message", "刷新成功").put("data", tokenData(s.user));
				return;
			}
		}
		User u = auth(p);
		switch (path) {
			case "user/info": {
				long seconds = 0;
				for (Record r : u.records) {
					seconds += seconds(r);
				}
				body.put("data", new JSONObject().put("nickname", u.nickname).put("avatar", u.avatar)
						.put("rewards", u.rewards).put("park_seconds", seconds));
				return;
			}
			case "deposit/info": {
				JSONObject data = new JSONObject().put("is_deposited", u.deposit == null ? 0 : 1);
				if (u.deposit != null) {
					data.put("deposit", u.deposit);
				}
				body.put("data", data);
				return;
			}
			case "deposit/apply-return":
				if (u.deposit == null || u.deposit.getInt("status") != 1) {
					throw new Refusal(422, "没有可退还的押金");
				}
				u.deposit.put("status", 2);
				body.put("message", "退款申请已提交");
				return;
			case "product/charge":
			case "product/deposit":
				body.put("data", products.getJSONArray(path.substring("product/".length())));
				return;
			case "product/park":
				if (!u.records.isEmpty()) {
					body.put("data", recordJson(u.records.get(u.records.size() - 1)));
				}
				return;
			case "account/balance":
				body.put("data", new JSONObject().put("amount", u.balance.doubleValue()));
				return;
			case "account/history": {
				List<JSONObject> lines = new ArrayList<>(u.history);
				Collections.reverse(lines);
				int page = Math.max(1, number(p, "page", 1).intValue());
				int from = Math.min(lines.size(), (page - 1) * PAGE_SIZE);
				int to = Math.min(lines.size(), from + PAGE_SIZE);
				body.put("data", new JSONArray(lines.subList(from, to)));
				body.put("meta", new JSONObject().put("pagination", new JSONObject().put("total", lines.size())
						.put("count", to - from).put("per_page", PAGE_SIZE).put("current_page", page)
						.put("total_pages", (lines.size() + PAGE_SIZE - 1) / PAGE_SIZE)));
				return;
			}
			case "order/create":
				createOrder(u, p, body);
				return;
			case "device/detail":
				body.put("data", device(p));
				return;
			case "device/start": {
				JSONObject d = device(p);
				for (User other : users) {
					for (Record r : other.records) {
						if (r.endAt == null && (other == u || r.device.getString("imei").equals(d.getString("imei")))) {
							throw new Refusal(422, other == u ? "您已有车辆在停放中" : "该车位已被占用");
						}
					}
				}
				Record r = new Record();
				r.id = nextId++;
				r.productId = products.getJSONArray("park").getJSONObject(0).getInt("id");
				r.device = d;
				r.startAt = System.currentTimeMillis();
				u.records.add(r);
				body.put("message", "停车开始").put("data", recordJson(r));
				return;
			}
			case "device/end": {
				String imei = device(p).getString("imei");
				for (Record r : u.records) {
					if (r.endAt == null && r.device.getString("imei").equals(imei)) {
						r.endAt = System.currentTimeMillis();
						body.put("message", "取车成功").put("data", recordJson(r));
						return;
					}
				}
				throw new Refusal(422, "您在此车位没有停放的车辆");
			}
			case "user/join-apply":
				joinApplies.add(new JSONObject().put("user_id", u.id).put("name", required(p, "name", "请填写姓名"))
						.put("phone", required(p, "phone", "请填写联系方式"))
						.put("address", required(p, "address", "请填写地址")).put("note", p.getOrDefault("note", "")));
				body.put("message", "申请已提交");
				return;
			case "user/feedback":
				feedbacks.add(new JSONObject().put("user_id", u.id).put("name", required(p, "name", "请填写姓名"))
						.put("phone", required(p, "phone", "请填写联系方式")).put("note", required(p, "note", "请填写内容")));
				body.put("message", "感谢您的反馈");
				return;
			default:
				throw new Refusal(404, "接口不存在");
		}
	}

	private void createOrder(User u, Map<String, String> p, JSONObject body) throws JSONException {
		int productId = number(p, "product_id", null).intValue();
		JSONObject product = null;
		String kind = null;
		for (Iterator<String> it = products.keys(); it.hasNext(); ) {
			String k = it.next();
			JSONArray list = products.getJSONArray(k);
			for (int i = 0; i < list.length(); i++) {
				if (list.getJSONObject(i).getInt("id") == productId) {
					product = list.getJSONObject(i);
					kind = k;
				}
			}
		}
		if (product == null) {
			throw new Refusal(422, "商品不存在");
		}
		String method = p.getOrDefault("payment_method", "");
		if (!method.equals("1") && !method.equals("2") && !method.equals("3")) {
			throw new Refusal(422, "支付方式错误");
		}
		BigDecimal amount = BigDecimal.valueOf(number(p, "amount", null).doubleValue());
		Record record = null;
		BigDecimal price = new BigDecimal(product.getString("price"));
		if (p.containsKey("record_id")) {
			int recordId = number(p, "record_id", null).intValue();
			for (Record r : u.records) {
				if (r.id == recordId) {
					record = r;
				}
			}
			if (record == null || record.productId != productId) {
				throw new Refusal(422, "停车记录不存在");
			}
			if (record.endAt == null) {
				throw new Refusal(422, "请先取车，再缴费");
			}
			if (record.status == 1) {
				throw new Refusal(422, "费用已支付");
			}
			price = subtotal(record);
		} else if (kind.equals("park")) {
			throw new Refusal(422, "停车记录不存在");
		}
		if (amount.compareTo(price) != 0) {
			throw new Refusal(422, "金额不符");
		}
		JSONObject order = new JSONObject().put("id", nextId++).put("order_no", UUID.randomUUID().toString().replace("-", ""))
				.put("product_id", productId).put("amount", price.doubleValue()).put("payment_method", Integer.parseInt(method))
				.put("status", 0);
		if (method.equals("3")) {
			if (record == null) {
				throw new Refusal(422, "余额只能用于停车缴费");
			}
			if (u.balance.compareTo(price) < 0) {
				throw new Refusal(422, "余额不足");
			}
			u.balance = u.balance.subtract(price);
			record.status = 1;
			u.history.add(line(product.getString("title"), 1, price));
			order.put("status", 1);
			body.put("message", "支付成功").put("data", order);
			return;
		}
		orders.add(order);
		// The charge object that the payment SDK takes; nothing here ever pays it.
		body.put("message", "订单已创建").put("data", new JSONObject().put("id", "ch_" + order.getString("order_no"))
				.put("object", "charge").put("order_no", order.getString("order_no")).put("paid", false)
				.put("channel", method.equals("1") ? "wx" : "alipay").put("subject", product.getString("title"))
				.put("amount", price.movePointRight(2).intValue()));
	}

	private User newUser() {
		User u = new User();
		u.id = nextId++;
		users.add(u);
		return u;
	}

	private User byPhone(String phone) {
		for (User u : users) {
			if (phone.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	private User auth(Map<String, String> p) {
		Session s = sessions.get(p.getOrDefault("token", ""));
		if (s == null || s.expiresAt < System.currentTimeMillis()) {
			throw new Refusal(401, "登录已过期");
		}
		return s.user;
	}

	private JSONObject tokenData(User u) throws JSONException {
		Session s = new Session();
		s.user = u;
		s.expiresAt = System.currentTimeMillis() + TOKEN_TTL;
		String token = UUID.randomUUID().toString();
		sessions.put(token, s);
		return new JSONObject().put("token", token);
	}

	private void checkCode(String phone, String type, Map<String, String> p) {
		String code = codes.get(phone + "/" + type);
		if (code == null || !code.equals(required(p, "code", "请输入验证码"))) {
			throw new Refusal(422, "验证码错误");
		}
		codes.remove(phone + "/" + type);
	}

	private JSONObject device(Map<String, String> p) throws JSONException {
		String imei = required(p, "imei", "设备号缺失");
		for (int i = 0; i < devices.length(); i++) {
			if (devices.getJSONObject(i).getString("imei").equals(imei)) {
				return devices.getJSONObject(i);
			}
		}
		throw new Refusal(422, "设备不存在");
	}

	private long seconds(Record r) {
		long end = r.endAt == null ? System.currentTimeMillis() : r.endAt;
		return (end - r.startAt) / 1000;
	}

	/** The park product's hourly price for each hour begun, one hour at the least. */
	private BigDecimal subtotal(Record r) throws JSONException {
		long hours = Math.max(1, (seconds(r) + 3599) / 3600);
		JSONArray park = products.getJSONArray("park");
		for (int i = 0; i < park.length(); i++) {
			if (park.getJSONObject(i).getInt("id") == r.productId) {
				return new BigDecimal(park.getJSONObject(i).getString("price")).multiply(BigDecimal.valueOf(hours))
						.setScale(2, RoundingMode.HALF_UP);
			}
		}
		throw new Refusal(422, "停车产品不存在");
	}

	private JSONObject recordJson(Record r) throws JSONException {
		return new JSONObject().put("id", r.id).put("product_id", r.productId).put("status", r.status)
				.put("start_at", time(r.startAt)).put("end_at", r.endAt == null ? JSONObject.NULL : time(r.endAt))
				.put("duration", seconds(r)).put("subtotal", subtotal(r).doubleValue()).put("device", r.device);
	}

	private JSONObject line(String source, int type, BigDecimal amount) throws JSONException {
		return new JSONObject().put("source_name", source).put("created_at", time(System.currentTimeMillis()))
				.put("type", type).put("amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String required(Map<String, String> p, String name, String message) {
		String v = p.getOrDefault(name, "").trim();
		if (v.isEmpty()) {
			throw new Refusal(422, message);
		}
		return v;
	}

	private static Number number(Map<String, String> p, String name, Number fallback) {
		String v = p.get(name);
		if (v == null && fallback != null) {
			return fallback;
		}
		try {
			return Double.valueOf(v);
		} catch (RuntimeException e) {
			throw new Refusal(422, "参数错误: " + name);
		}
	}

	/** The query's parameters, and a POST's form fields. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	/** Runs the server alone: ApiServer [port [seed file]]. */
	public static void main(String[] args) throws Exception {
		ApiServer s = new ApiServer("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8800,
				args.length > 1 ? args[1] : "stubs/seed.json", System.out);
		System.out.println("API stand-in on http://127.0.0.1:" + s.getPort() + "/api/");
	}
}
