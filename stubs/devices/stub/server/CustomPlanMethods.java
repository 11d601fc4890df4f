/*
 * Stand-in for the app's web server: each member's custom programs (added, edited and deleted by the app; steps of
 * minutes, km/h and slope as attr_<i>t, attr_<i>s and attr_<i>f), with their time, distance and calories worked
 * out from the steps and the member's weight.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class CustomPlanMethods {

	public static final int MAX_STEPS = 12;
	/** Each member's custom programs, oldest first. */
	private static final Map<JSONObject, List<JSONObject>> programs = new IdentityHashMap<JSONObject, List<JSONObject>>();
	private static int nextId = 1;

	static void install(StubServer server) {
		Store store = server.store;
		server.register("listCustomizedPlan", params -> new JSONObject().put("listPlan",
				new JSONArray(programs(WeightMethods.member(store, params.get("msgToken"))))));
		server.register("addCustomizedPlan", params -> {
			JSONObject member = WeightMethods.member(store, params.get("msgToken"));
			JSONObject program = new JSONObject().put("id", "c" + nextId++);
			fill(program, member, params);
			programs(member).add(program);
			return new JSONObject().put("info", "Saved");
		});
		server.register("editCustomizedPlan", params -> {
			fill(find(WeightMethods.member(store, params.get("msgToken")), params.get("id")),
					WeightMethods.member(store, params.get("msgToken")), params);
			return new JSONObject().put("info", "Saved");
		});
		server.register("deleteCustomizedPlan", params -> {
			JSONObject member = WeightMethods.member(store, params.get("msgToken"));
			programs(member).remove(find(member, params.get("id")));
			return new JSONObject().put("info", "Deleted");
		});
	}

	/** Sets the program's name and steps from the request, and the totals worked out from the steps. */
	private static void fill(JSONObject program, JSONObject member, Map<String, String> params) throws Exception {
		JSONArray steps = new JSONArray();
		int time = 0;
		float distance = 0;
		float calorie = 0;
		float weight = WeightMethods.number(member, "weight");
		for (int i = 1; params.containsKey("attr_" + i + "t"); i++) {
			int minutes = Integer.parseInt(params.get("attr_" + i + "t"));
			float speed = Float.parseFloat(params.get("attr_" + i + "s"));
			int slope = Integer.parseInt(params.get("attr_" + i + "f"));
			steps.put(new JSONObject().put("time", minutes).put("speed", (double) speed).put("slope", slope));
			time += minutes;
			distance += speed * minutes * 1000 / 60;
			// about one kcal per kg and km, a tenth more for each step of slope
			calorie += (weight > 0 ? weight : 60) * speed * minutes / 60 * (1 + slope / 10f);
		}
		if (steps.length() == 0 || steps.length() > MAX_STEPS) {
			throw new StubServer.ApiError("a program has 1 to " + MAX_STEPS + " steps");
		}
		program.put("name", params.containsKey("title") ? params.get("title") : "");
		program.put("time", time);
		program.put("distance", Math.round(distance));
		program.put("calorie", Math.round(calorie));
		program.put("playTreadmill", new JSONObject().put("detailPlayTreadmills", steps));
	}

	private static JSONObject find(JSONObject member, String id) throws StubServer.ApiError {
		for (JSONObject program : programs(member)) {
			if (program.optString("id").equals(id)) {
				return program;
			}
		}
		throw new StubServer.ApiError("no such program");
	}

	private static List<JSONObject> programs(JSONObject member) {
		synchronized (programs) {
			return programs.computeIfAbsent(member, k -> new ArrayList<JSONObject>());
		}
	}
}
