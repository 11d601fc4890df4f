/*
 * Stand-in for the app's web server: the courses of the plan catalogue (stubs/data/plans.json, read through
 * PlanMethods: types "train", "function" and "intelligent", each with its sessions "detailPlans" of steps in km/h,
 * minutes and slope), the courses a member has ordered (run at least once: runs stored by `record` with the course
 * id as channelId) and completed (every session run; the next run starts the course again), and each member's
 * custom programs (added, edited and deleted by the app; steps as attr_<i>t, attr_<i>s and attr_<i>f).
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class CourseMethods {

	public static final int PAGE_SIZE = 10;
	public static final int MAX_STEPS = 12;
	private static final String[] TYPES = { "train", "function", "intelligent" };
	/** Each member's custom programs, oldest first. */
	private static final Map<JSONObject, List<JSONObject>> programs = new IdentityHashMap<JSONObject, List<JSONObject>>();
	private static int nextId = 1;

	static void install(StubServer server) {
		Store store = server.store;
		String[][] lists = { { "listTrainPlan", "train" }, { "listFunctionPlan", "function" },
				{ "listIntelligentPlan", "intelligent" } };
		for (String[] list : lists) {
			server.register(list[0], params -> {
				JSONArray plans = new JSONArray();
				JSONArray courses = PlanMethods.plans(list[1]);
				for (int i = 0; i < courses.length(); i++) {
					plans.put(summary(courses.getJSONObject(i), "distance"));
				}
				return new JSONObject().put("listPlan", plans);
			});
		}
		server.register("detailPlan", params -> detail(course(params.get("channelId")), member(store, params)));
		server.register("listOrderPlan", params -> {
			JSONArray plans = new JSONArray();
			List<String> ordered = new ArrayList<String>();
			for (JSONObject run : RunMethods.runs(WeightMethods.member(store, params.get("msgToken")))) {
				String id = run.optString("channelId");
				if (!ordered.contains(id) && course(id) != null) {
					ordered.add(id);
					plans.put(summary(course(id), "allDistance"));
				}
			}
			return new JSONObject().put("listPlan", plans);
		});
		server.register("listComplishedPlan", params -> {
			List<JSONObject> done = completed(WeightMethods.member(store, params.get("msgToken")));
			int page = Integer.parseInt(params.get("page"));
			JSONArray plans = new JSONArray();
			for (int i = done.size() - 1 - (page - 1) * PAGE_SIZE, n = 0; i >= 0 && n < PAGE_SIZE; i--, n++) {
				plans.put(done.get(i));
			}
			return new JSONObject().put("listPlan", plans);
		});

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
			JSONObject member = WeightMethods.member(store, params.get("msgToken"));
			fill(find(member, params.get("id")), member, params);
			return new JSONObject().put("info", "Saved");
		});
		server.register("deleteCustomizedPlan", params -> {
			JSONObject member = WeightMethods.member(store, params.get("msgToken"));
			programs(member).remove(find(member, params.get("id")));
			return new JSONObject().put("info", "Deleted");
		});
	}

	/** The course of the catalogue with this id, or null. */
	static JSONObject course(String id) throws Exception {
		for (String type : TYPES) {
			JSONArray courses = PlanMethods.plans(type);
			for (int i = 0; i < courses.length(); i++) {
				if (courses.getJSONObject(i).getString("id").equals(id)) {
					return courses.getJSONObject(i);
				}
			}
		}
		return null;
	}

	/** The member the request's token names, or null without one (the catalogue is open to all). */
	private static JSONObject member(Store store, Map<String, String> params) {
		try {
			return WeightMethods.member(store, params.get("msgToken"));
		} catch (StubServer.ApiError e) {
			return null;
		}
	}

	/** A course as the lists show it, its whole distance in metres under distanceKey. */
	private static JSONObject summary(JSONObject course, String distanceKey) throws Exception {
		int distance = 0;
		JSONArray sessions = course.getJSONArray("detailPlans");
		for (int i = 0; i < sessions.length(); i++) {
			distance += sums(sessions.getJSONObject(i).getJSONArray("detailPlayTreadmill"), 0)[1];
		}
		JSONObject plan = new JSONObject();
		for (String key : new String[] { "id", "name", "effect", "userNumber", "titleImg" }) {
			plan.put(key, course.optString(key));
		}
		return plan.put(distanceKey, String.valueOf(distance));
	}

	/** The member's runs of the course, oldest first. */
	private static List<JSONObject> runs(JSONObject member, String id) {
		List<JSONObject> runs = new ArrayList<JSONObject>();
		if (member != null) {
			for (JSONObject run : RunMethods.runs(member)) {
				if (run.optString("channelId").equals(id)) {
					runs.add(run);
				}
			}
		}
		return runs;
	}

	/** The sessions of the course, those of the current round that are run marked, and the one to run next. */
	private static JSONObject detail(JSONObject course, JSONObject member) throws Exception {
		if (course == null) {
			throw new StubServer.ApiError("no such plan");
		}
		JSONArray sessions = course.getJSONArray("detailPlans");
		int next = runs(member, course.getString("id")).size() % sessions.length();
		float weight = member == null ? 0 : WeightMethods.number(member, "weight");
		JSONArray plans = new JSONArray();
		for (int i = 0; i < sessions.length(); i++) {
			JSONObject session = sessions.getJSONObject(i);
			int[] sums = sums(session.getJSONArray("detailPlayTreadmill"), weight);
			plans.put(new JSONObject().put("title", session.getString("title")).put("time", sums[0]).put("distance", sums[1])
					.put("isRun", i < next ? "true" : "false").put("detailPlayTreadmill", session.getJSONArray("detailPlayTreadmill")));
		}
		JSONObject session = sessions.getJSONObject(next);
		int[] sums = sums(session.getJSONArray("detailPlayTreadmill"), weight);
		JSONObject play = new JSONObject().put("title", session.getString("title")).put("planTime", sums[0])
				.put("planDistance", sums[1]).put("planCalorie", sums[2]).put("stopTime", 0)
				.put("detailPlayTreadmills", session.getJSONArray("detailPlayTreadmill"));
		return new JSONObject().put("playTreadmill", play).put("detailPlans", plans);
	}

	/** Each time the member has run every session of a course, oldest first. */
	private static List<JSONObject> completed(JSONObject member) throws Exception {
		List<JSONObject> done = new ArrayList<JSONObject>();
		Map<String, List<JSONObject>> rounds = new HashMap<String, List<JSONObject>>();
		for (JSONObject run : RunMethods.runs(member)) {
			JSONObject course = course(run.optString("channelId"));
			if (course == null) {
				continue;
			}
			List<JSONObject> round = rounds.computeIfAbsent(course.getString("id"), k -> new ArrayList<JSONObject>());
			round.add(run);
			if (round.size() == course.getJSONArray("detailPlans").length()) {
				int time = 0;
				int distance = 0;
				int calorie = 0;
				for (JSONObject r : round) {
					time += r.getInt("time");
					distance += r.getInt("distance");
					calorie += r.getInt("calorie");
				}
				JSONObject plan = summary(course, "distance");
				plan.put("startDate", round.get(0).getString("date")).put("count", round.size()).put("completedPercent", 100)
						.put("time", time).put("allTime", time).put("distance", distance).put("calorie", calorie)
						.put("allCalorie", calorie);
				done.add(plan);
				round.clear();
			}
		}
		return done;
	}

	/** Minutes, metres and kcal of steps in km/h, minutes and slope, for a runner of this weight (kg, 0: 60). */
	private static int[] sums(JSONArray steps, float weight) throws Exception {
		int time = 0;
		float distance = 0;
		float calorie = 0;
		for (int i = 0; i < steps.length(); i++) {
			JSONObject step = steps.getJSONObject(i);
			double speed = step.getDouble("speed");
			int minutes = step.getInt("time");
			time += minutes;
			distance += speed * minutes * 1000 / 60;
			// about one kcal per kg and km, a tenth more for each step of slope
			calorie += (weight > 0 ? weight : 60) * speed * minutes / 60 * (1 + step.getInt("slope") / 10f);
		}
		return new int[] { time, Math.round(distance), Math.round(calorie) };
	}

	/** Sets the program's name and steps from the request, and the totals worked out from the steps. */
	private static void fill(JSONObject program, JSONObject member, Map<String, String> params) throws Exception {
		JSONArray steps = new JSONArray();
		for (int i = 1; params.containsKey("attr_" + i + "t"); i++) {
			steps.put(new JSONObject().put("time", Integer.parseInt(params.get("attr_" + i + "t")))
					.put("speed", Double.parseDouble(params.get("attr_" + i + "s")))
					.put("slope", Integer.parseInt(params.get("attr_" + i + "f"))));
		}
		if (steps.length() == 0 || steps.length() > MAX_STEPS) {
			throw new StubServer.ApiError("a program has 1 to " + MAX_STEPS + " steps");
		}
		int[] sums = sums(steps, WeightMethods.number(member, "weight"));
		program.put("name", params.containsKey("title") ? params.get("title") : "");
		program.put("time", sums[0]).put("distance", sums[1]).put("calorie", sums[2]);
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
