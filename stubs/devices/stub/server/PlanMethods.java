/*
 * Stand-in for the app's web server: the plans it offers, from the catalogue kept as data in
 * stubs/data/plans.json (each plan has a "type"; steps are speed in km/h, time in minutes, slope).
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PlanMethods {

	/** The plans of the catalogue of one type. */
	public static JSONArray plans(String type) throws Exception {
		JSONArray all;
		try (InputStream in = PlanMethods.class.getResourceAsStream("/plans.json")) {
			if (in == null) {
				throw new IOException("plans.json is not on the class path");
			}
			all = new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8)).getJSONArray("plans");
		}
		JSONArray plans = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (type.equals(all.getJSONObject(i).optString("type"))) {
				plans.put(all.getJSONObject(i));
			}
		}
		return plans;
	}

	static void install(StubServer server) {
		server.register("listSinglePlan", params -> new JSONObject().put("listPlan", plans("single")));
	}
}
