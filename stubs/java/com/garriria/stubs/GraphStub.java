// Stands in for the Facebook Graph API (host graph.facebook.com): the signed-in user's photos are
// the files of stubs/photos (photo id 1001 is the first file by name, 1002 the second...); albums
// split them in two halves. Each photo lists its images in several sizes, largest first as the
// Graph API does, really scaled and served under /img/<photo id>_<height>.jpg.
package com.garriria.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphStub {
	static final String URL = "http://graph.facebook.com";
	/** Heights served below the original one, as the Graph API's smaller renditions (a test may serve none). */
	public static int[] heights = {480, 320, 130};
	private static final String[] ALBUMS = {"Vacaciones", "Amigos"};

	static void register() {
		StubServer.register("graph.facebook.com", GraphStub::handle);
	}

	static File[] photos() {
		File[] f = new File(StubServer.dir(), "photos").listFiles(p -> p.getName().endsWith(".jpg"));
		Arrays.sort(f);
		return f;
	}

	/** The photos of album n (0 or 1): the first or the second half of the folder. */
	private static List<File> album(int n) {
		List<File> all = Arrays.asList(photos());
		int half = (all.size() + 1) / 2;
		return n == 0 ? all.subList(0, half) : all.subList(half, all.size());
	}

	private static void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> q = StubServer.query(x);
		Matcher img = Pattern.compile("/img/(\\d+)_(\\d+)\\.jpg").matcher(path);
		if (img.matches()) {
			File f = photos()[Integer.parseInt(img.group(1)) - 1001];
			StubServer.send(x, 200, "image/jpeg", scaled(f, 0, Integer.parseInt(img.group(2))));
			return;
		}
		try {
			if (q.getOrDefault("access_token", "").isEmpty()) {
				StubServer.json(x, 400, new JSONObject().put("error", new JSONObject().put("message", "An active access token must be used").put("type", "OAuthException").put("code", 2500)));
				return;
			}
			int limit = Integer.parseInt(q.getOrDefault("limit", "25"));
			JSONArray data = new JSONArray();
			Matcher m = Pattern.compile("/(me|\\d+)/(albums|photos)/?").matcher(path);
			if (!m.matches()) {
				StubServer.json(x, 404, new JSONObject().put("error", new JSONObject().put("message", "Unknown path " + path).put("code", 803)));
				return;
			}
			if (m.group(2).equals("albums")) {
				for (int a = 0; a < ALBUMS.length; a++) {
					String cover = id(album(a).get(0));
					data.put(new JSONObject().put("id", String.valueOf(2001 + a)).put("name", ALBUMS[a]).put("count", album(a).size())
							.put("cover_photo", new JSONObject().put("id", cover))
							.put("picture", new JSONObject().put("data", new JSONObject().put("url", URL + "/img/" + cover + "_130.jpg").put("is_silhouette", false))));
				}
			} else {
				List<File> list = m.group(1).equals("me") ? Arrays.asList(photos()) : album(Integer.parseInt(m.group(1)) - 2001);
				for (File f : list.subList(0, Math.min(limit, list.size()))) data.put(photo(f));
			}
			StubServer.json(x, 200, new JSONObject().put("data", data));
		} catch (JSONException | IndexOutOfBoundsException e) {
			StubServer.send(x, 400, "application/json", ("{\"error\":{\"message\":" + JSONObject.quote(e.toString()) + "}}").getBytes());
		}
	}

	static String id(File f) {
		return String.valueOf(1001 + Arrays.asList(photos()).indexOf(f));
	}

	/** One photo with its "images": the original size, then each smaller height, largest first. */
	private static JSONObject photo(File f) throws IOException, JSONException {
		BufferedImage b = ImageIO.read(f);
		String id = id(f);
		JSONArray images = new JSONArray();
		images.put(size(id, b.getWidth(), b.getHeight()));
		for (int h : heights) if (h < b.getHeight()) images.put(size(id, b.getWidth() * h / b.getHeight(), h));
		return new JSONObject().put("id", id).put("height", b.getHeight()).put("source", images.getJSONObject(0).get("source")).put("images", images);
	}

	private static JSONObject size(String id, int w, int h) throws JSONException {
		return new JSONObject().put("width", w).put("height", h).put("source", URL + "/img/" + id + "_" + h + ".jpg");
	}

	/** The photo scaled to width w (0: keep the aspect) and height h, as a JPEG. */
	static byte[] scaled(File f, int w, int h) throws IOException {
		BufferedImage src = ImageIO.read(f);
		if (w == 0) w = Math.max(1, src.getWidth() * h / src.getHeight());
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		return bytes.toByteArray();
	}
}
