/*
 * Stand-in for the app's web server: the runs. `record` stores a finished run (time in minutes, distance in
 * metres, calories) for the member and adds it to the member's totals; listRecord pages through the runs,
 * newest first, and listSumRecordByDayWithoutPlan sums the runs outside any plan day by day.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RunMethods {

	public static final int PAGE_SIZE = 10;
	/** Each member's runs, oldest first. */
	private static final Map<JSONObject, List<JSONObject>> runs = new IdentityHashMap<JSONObject, List<JSONObject>>();

	static void install(StubServer server) {
		Store store = server.store;
		server.register("record", params -> {
			addRun(WeightMethods.member(store, params.get("msgToken")), LocalDate.now(), Integer.parseInt(params.get("time")),
					Integer.parseInt(params.get("distance")), Integer.parseInt(params.get("calorie")), params.get("channelId"));
			return new JSONObject().put("info", "Saved");
		});
		server.register("listRecord", params -> {
			List<JSONObject> all = runs(WeightMethods.member(store, params.get("msgToken")));
			int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
			JSONArray records = new JSONArray();
			for (int i = all.size() - 1 - (page - 1) * PAGE_SIZE, n = 0; i >= 0 && n < PAGE_SIZE; i--, n++) {
				records.put(all.get(i));
			}
			return new JSONObject().put("playRecords", records);
		});
		server.register("listSumRecordByDayWithoutPlan", params -> {
			Map<String, int[]> days = new TreeMap<String, int[]>();
			for (JSONObject run : runs(WeightMethods.member(store, params.get("msgToken")))) {
				if (run.optString("channelId").isEmpty()) {
					int[] sum = days.computeIfAbsent(run.getString("date"), k -> new int[3]);
					sum[0] += run.getInt("time");
					sum[1] += run.getInt("distance");
					sum[2] += run.getInt("calorie");
				}
			}
			JSONArray records = new JSONArray();
			for (Map.Entry<String, int[]> day : days.entrySet()) {
				records.put(new JSONObject().put("date", day.getKey().substring(5)).put("time", day.getValue()[0])
						.put("distance", day.getValue()[1]).put("calorie", day.getValue()[2]));
			}
			return new JSONObject().put("playRecords", records);
		});
	}

	/** Stores a run of the member on the given day (`record` stores it on today). */
	public static void addRun(JSONObject member, LocalDate day, int time, int distance, int calorie, String channelId)
			throws Exception {
		JSONObject run = new JSONObject();
		run.put("date", day.toString());
		run.put("time", time);
		run.put("distance", distance);
		run.put("calorie", calorie);
		run.put("channelId", channelId == null ? "" : channelId);
		synchronized (runs) {
			List<JSONObject> list = runs(member);
			int at = list.size();
			while (at > 0 && list.get(at - 1).getString("date").compareTo(run.getString("date")) > 0) {
				at--;
			}
			list.add(at, run);
		}
		member.put("distance", String.valueOf((int) WeightMethods.number(member, "distance") + distance));
		member.put("calorie", String.valueOf((int) WeightMethods.number(member, "calorie") + calorie));
	}

	static List<JSONObject> runs(JSONObject member) {
		synchronized (runs) {
			return runs.computeIfAbsent(member, k -> new ArrayList<JSONObject>());
		}
	}
}
