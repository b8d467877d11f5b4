// Stands in for the Instagram API (host api.instagram.com, https): the signed-in user's recent
// media are the files of stubs/photos, newest (last by name) first, each in the API's three
// renditions (thumbnail, low and standard resolution), really scaled and served under
// /media/<id>_<width>.jpg.
package com.garriria.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the recent-media path and the scaled media files for any non-empty access_token, unlike
 * Instagram, which rejects a token it did not issue; it also ignores paging parameters such as
 * count and returns every photo at once, with no pagination object.
 */
public final class InstagramStub {
	private static final String URL = "https://api.instagram.com";

	static void register() {
		StubServer.register("api.instagram.com", x -> {
			try {
				handle(x);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
	}

	private static void handle(HttpExchange x) throws IOException, JSONException {
		String path = x.getRequestURI().getPath();
		File[] photos = GraphStub.photos();
		Matcher img = Pattern.compile("/media/(\\d+)_(\\d+)\\.jpg").matcher(path);
		if (img.matches()) {
			File f = photos[Integer.parseInt(img.group(1)) - 1001];
			BufferedImage b = ImageIO.read(f);
			int w = Integer.parseInt(img.group(2));
			StubServer.send(x, 200, "image/jpeg", GraphStub.scaled(f, w, b.getHeight() * w / b.getWidth()));
			return;
		}
		if (!path.matches("/v1/users/self/media/recent/?")) {
			StubServer.json(x, 404, meta(404, "APINotFoundError", "this request does not exist"));
			return;
		}
		if (StubServer.query(x).getOrDefault("access_token", "").isEmpty()) {
			StubServer.json(x, 400, meta(400, "OAuthParameterException", "Missing client_id or access_token URL parameter."));
			return;
		}
		JSONArray data = new JSONArray();
		for (int i = photos.length - 1; i >= 0; i--) {
			BufferedImage b = ImageIO.read(photos[i]);
			String id = String.valueOf(1001 + i);
			JSONObject images = new JSONObject();
			String[] names = {"thumbnail", "low_resolution", "standard_resolution"};
			int[] widths = {150, 320, 640};
			for (int k = 0; k < names.length; k++)
				images.put(names[k], new JSONObject().put("url", URL + "/media/" + id + "_" + widths[k] + ".jpg").put("width", widths[k]).put("height", b.getHeight() * widths[k] / b.getWidth()));
			data.put(new JSONObject().put("id", id).put("type", "image").put("images", images));
		}
		StubServer.json(x, 200, meta(200, null, null).put("data", data));
	}

	private static JSONObject meta(int code, String type, String message) throws JSONException {
		JSONObject m = new JSONObject().put("code", code);
		if (type != null) m.put("error_type", type).put("error_message", message);
		return new JSONObject().put("meta", m);
	}
}
