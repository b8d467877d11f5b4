// Stands in for the app's own backend (hosts backend.example, api.example, upload-service.example,
// config-server.example): the catalogue comes from stubs/data/catalogo.json; orders, error reports
// and uploaded photos are kept in memory.
package com.garriria.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStub {
	/** One uploaded photo: the form's text fields, the file part's name and its bytes. */
	public record Upload(Map<String, String> fields, String fileName, byte[] data) {}

	private static JSONObject cat;
	private static final Map<Integer, JSONObject> orders = new LinkedHashMap<>();
	/** Per order: photo name to the copies it counts for. */
	private static final Map<Integer, Map<String, Integer>> received = new LinkedHashMap<>();
	private static final List<String> errors = new ArrayList<>();
	private static final List<Upload> uploads = new ArrayList<>();
	private static int lastId = 1000;

	static void register() throws IOException, JSONException {
		cat = new JSONObject(Files.readString(new File(StubServer.dir(), "data/catalogo.json").toPath()));
		for (String h : new String[] {"backend.example", "api.example", "upload-service.example", "config-server.example"})
			StubServer.register(h, BackendStub::handle);
	}

	/** The Error text of each report posted to logAPI/PostError, oldest first. */
	public static synchronized List<String> errors() {
		return new ArrayList<>(errors);
	}

	/** Each stored order: the posted JSON plus PedidoId, FechaPedido and Estado. */
	public static synchronized List<JSONObject> orders() {
		return new ArrayList<>(orders.values());
	}

	public static synchronized JSONObject order(int id) {
		return orders.get(id);
	}

	public static synchronized List<Upload> uploads() {
		return new ArrayList<>(uploads);
	}

	/** Forgets all orders, reports and uploads (not the catalogue). */
	public static synchronized void reset() {
		orders.clear();
		received.clear();
		errors.clear();
		uploads.clear();
	}

	private static void handle(HttpExchange x) throws IOException {
		byte[] in = StubServer.bytes(x);
		String key = (x.getRequestMethod() + " " + StubServer.host(x) + x.getRequestURI().getPath()).toLowerCase();
		try {
			route(x, key, in);
		} catch (JSONException | NumberFormatException e) { // a malformed request
			StubServer.send(x, 400, "application/json", ("{\"Message\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8));
		}
	}

	private static synchronized void route(HttpExchange x, String key, byte[] in) throws IOException, JSONException {
		String text = new String(in, StandardCharsets.UTF_8);
		switch (key) {
			case "get backend.example/api/configapi/getconfigs", "get config-server.example/api/configapi/getconfigs" -> {
				JSONObject c = new JSONObject(cat.getJSONObject("config").toString()), l = cat.getJSONObject("libro");
				for (Iterator<String> i = l.keys(); i.hasNext();) {
					String k = i.next();
					c.put(k, l.get(k));
				}
				StubServer.json(x, 200, c);
			}
			case "get backend.example/api/metodosenvioapi/getmetodosenvios" -> StubServer.json(x, 200, new JSONObject().put("Metodos", cat.getJSONArray("Metodos")));
			case "get backend.example/api/paquetesapi/getpaquetes" -> StubServer.json(x, 200, new JSONObject().put("Paquetes", cat.getJSONArray("Paquetes")));
			case "get backend.example/api/libroapi/getdatos" -> StubServer.json(x, 200, cat.getJSONObject("libro"));
			case "get api.example/api/tamanioapi/gettamanios" -> StubServer.json(x, 200, new JSONObject().put("Tamanios", cat.getJSONArray("Tamanios")));
			case "post api.example/api/logapi/posterror" -> {
				errors.add(new JSONObject(text).optString("Error"));
				StubServer.json(x, 200, new JSONObject().put("Id", errors.size()));
			}
			case "post api.example/api/pedidosapi/postpedido" -> {
				JSONObject o = new JSONObject(text);
				int id = o.optInt("PedidoId");
				JSONObject old = orders.get(id);
				if (id <= 0) id = ++lastId;
				lastId = Math.max(lastId, id);
				o.put("PedidoId", id);
				o.put("FechaPedido", old != null ? old.getString("FechaPedido") : LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
				o.put("Estado", old != null ? old.getInt("Estado") : 1);
				orders.put(id, o);
				StubServer.json(x, 200, new JSONObject().put("PedidoId", id).put("FechaPedido", o.getString("FechaPedido")));
			}
			case "get backend.example/api/pedidosapi/getpedidos" -> {
				String client = StubServer.query(x).getOrDefault("id", "");
				JSONArray a = new JSONArray();
				for (JSONObject o : orders.values())
					if (client.equals(o.optString("ClientId")))
						a.put(new JSONObject().put("IDPedido", o.getInt("PedidoId")).put("Estado", o.getInt("Estado")).put("FechaPedido", o.getString("FechaPedido")));
				StubServer.json(x, 200, new JSONObject().put("Pedidos", a));
			}
			case "post upload-service.example/api/pedidosapi/updatepedido" -> {
				JSONObject b = new JSONObject(text), o = orders.get(b.getInt("IDPedido"));
				if (o == null) {
					StubServer.json(x, 404, new JSONObject().put("Message", "unknown order"));
					return;
				}
				o.put("Estado", b.getInt("Estado"));
				StubServer.json(x, 200, new JSONObject().put("IDPedido", b.getInt("IDPedido")).put("Estado", o.getInt("Estado")));
			}
			case "post upload-service.example/api/uploadapi/postformdata" -> upload(x, in);
			default -> StubServer.send(x, 404, "text/plain", ("no endpoint " + key).getBytes());
		}
	}

	/**
	 * Stores one photo of an order. The order is at 4 while photos arrive and 5 once they are all
	 * in: for a book (NumCopias 0) CantFotos distinct photos; for prints the copies of the distinct
	 * photos summed up to Cantidad (CantFotos when Cantidad is 0).
	 */
	private static void upload(HttpExchange x, byte[] in) throws IOException, JSONException {
		Map<String, String> f = new LinkedHashMap<>();
		String file = null;
		byte[] data = null;
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (b.find()) for (String p : ("\r\n" + new String(in, StandardCharsets.ISO_8859_1)).split(Pattern.quote("\r\n--" + b.group(1)))) {
			int e = p.indexOf("\r\n\r\n");
			if (!p.startsWith("\r\n") || e < 0) continue;
			String head = p.substring(2, e), value = p.substring(e + 4);
			Matcher nm = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head), fn = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
			if (!nm.find()) continue;
			if (fn.find()) {
				file = fn.group(1);
				data = value.getBytes(StandardCharsets.ISO_8859_1);
			} else f.put(nm.group(1), head.toLowerCase().contains("utf-8") ? new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : value);
		}
		JSONObject o = orders.get(Integer.parseInt(f.getOrDefault("IDPedido", "0").trim()));
		if (data == null || data.length == 0 || f.get("NombreFoto") == null || o == null) {
			StubServer.json(x, o == null ? 404 : 400, new JSONObject().put("Message", o == null ? "unknown order" : "no photo"));
			return;
		}
		uploads.add(new Upload(f, file, data));
		int copies = Integer.parseInt(f.getOrDefault("NumCopias", "0").trim()), id = o.getInt("PedidoId");
		Map<String, Integer> got = received.computeIfAbsent(id, k -> new LinkedHashMap<>());
		got.put(f.get("NombreFoto"), Math.max(1, copies));
		int have = got.values().stream().mapToInt(Integer::intValue).sum();
		int need = copies > 0 && o.optInt("Cantidad") > 0 ? o.optInt("Cantidad") : o.optInt("CantFotos");
		o.put("Estado", have >= need ? 5 : 4);
		StubServer.json(x, 200, new JSONObject().put("IDPedido", id).put("NombreFoto", f.get("NombreFoto")).put("Estado", o.getInt("Estado")));
	}
}
