// Stands in for the ad server (host ads-admin.example): GET /api/PublicidadesAPI/getads answers the
// first image file of the ads folder, or 204 with no body when the folder holds none.
package com.garriria.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public final class AdsStub {
	private static volatile File dir;

	/** Folder whose first file (by name) is the ad; null goes back to the default stubs/ads. */
	public static void setDir(File d) {
		dir = d;
	}

	static void register() {
		StubServer.register("ads-admin.example", AdsStub::handle);
	}

	private static void handle(HttpExchange x) throws IOException {
		StubServer.bytes(x);
		if (!x.getRequestMethod().equals("GET") || !x.getRequestURI().getPath().equalsIgnoreCase("/api/PublicidadesAPI/getads")) {
			StubServer.send(x, 404, "text/plain", "no such endpoint".getBytes());
			return;
		}
		File[] ads = (dir != null ? dir : new File(StubServer.dir(), "ads")).listFiles(f -> f.isFile() && !f.isHidden());
		if (ads == null || ads.length == 0) {
			StubServer.send(x, 204, null, null);
			return;
		}
		Arrays.sort(ads);
		String type = Files.probeContentType(ads[0].toPath());
		StubServer.send(x, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(ads[0].toPath()));
	}
}
