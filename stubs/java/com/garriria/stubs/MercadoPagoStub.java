// Stands in for the MercadoPago API (host api.mercadolibre.com, HTTPS): POST /oauth/token issues a
// random token for a client_id/client_secret pair; POST /checkout/custom/create_payment stores each
// payment made with an issued token and answers it unpaid ("rejected") unless a test sets the paid hook.
package com.garriria.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import org.json.JSONException;
import org.json.JSONObject;

public final class MercadoPagoStub {
	/** Test-only hook: a posted payment body it accepts is answered "approved". Default: nothing is paid. */
	public static volatile Predicate<JSONObject> paid = p -> false;
	/** Issued token to the client_id it was issued for. */
	private static final Map<String, String> tokens = new ConcurrentHashMap<>();
	private static final List<JSONObject> payments = new ArrayList<>();

	static void register() {
		StubServer.register("api.mercadolibre.com", MercadoPagoStub::handle);
	}

	/** Each stored payment: the posted body plus id, status and status_detail. */
	public static synchronized List<JSONObject> payments() {
		return new ArrayList<>(payments);
	}

	private static void handle(HttpExchange x) throws IOException {
		String in = StubServer.body(x), path = x.getRequestURI().getPath();
		try {
			if (!x.getRequestMethod().equals("POST")) error(x, 405, "method not allowed");
			else if (path.equals("/oauth/token")) {
				Map<String, String> f = StubServer.form(in);
				String id = f.get("client_id"), secret = f.get("client_secret");
				if (!"client_credentials".equals(f.get("grant_type")) || id == null || id.isEmpty() || secret == null || secret.isEmpty()) {
					error(x, 400, "invalid_client");
					return;
				}
				String token = "STUB-" + UUID.randomUUID();
				tokens.put(token, id);
				StubServer.json(x, 200, new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 21600));
			} else if (path.equals("/checkout/custom/create_payment")) {
				String token = StubServer.query(x).get("access_token");
				if (token == null || !tokens.containsKey(token)) error(x, 401, "invalid access_token");
				else StubServer.json(x, 201, pay(new JSONObject(in)));
			} else error(x, 404, "not found");
		} catch (JSONException e) {
			error(x, 400, "bad request: " + e.getMessage());
		}
	}

	private static synchronized JSONObject pay(JSONObject p) throws JSONException {
		boolean ok = paid.test(p);
		p.put("id", payments.size() + 1).put("status", ok ? "approved" : "rejected").put("status_detail", ok ? "accredited" : "not_paid");
		payments.add(p);
		return p;
	}

	private static void error(HttpExchange x, int code, String message) throws IOException {
		StubServer.send(x, code, "application/json", ("{\"status\":" + code + ",\"message\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
	}
}
