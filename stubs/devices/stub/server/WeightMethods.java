/*
 * Stand-in for the app's web server: the members' weights. Each member keeps its records, newest first, in
 * appListWeightResult.listRecordWeight of its own entry (so `my` hands them out as well); detailWeight
 * answers the day, week or month trend and the body figures worked out from the member's height, weight,
 * age, sex, waist and hip.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeightMethods {

	private static int nextId = 1;

	static void install(StubServer server) {
		Store store = server.store;
		server.register("recordWeight", params -> {
			float weight = Float.parseFloat(params.get("weight"));
			if (weight <= 0) {
				throw new StubServer.ApiError("invalid weight");
			}
			LocalDateTime now = LocalDateTime.now();
			JSONObject record = new JSONObject();
			record.put("id", String.valueOf(nextId++));
			record.put("date", now.toLocalDate().toString());
			record.put("time", now.format(DateTimeFormatter.ofPattern("HH:mm")));
			record.put("weight", format(weight, 1));
			JSONArray records = records(member(store, params.get("msgToken")));
			for (int i = records.length(); i > 0; i--) {
				records.put(i, records.get(i - 1));
			}
			records.put(0, record);
			return new JSONObject().put("info", "Saved");
		});
		server.register("deleteWeight", params -> {
			JSONArray records = records(member(store, params.get("msgToken")));
			for (int i = 0; i < records.length(); i++) {
				if (records.getJSONObject(i).optString("id").equals(params.get("id"))) {
					records.remove(i);
					return new JSONObject().put("info", "Deleted");
				}
			}
			throw new StubServer.ApiError("no such record");
		});
		server.register("detailWeight", params -> detail(member(store, params.get("msgToken")), params.get("type")));
	}

	/** The member whose token this is; an account's own token stands for its first member, the account holder. */
	static JSONObject member(Store store, String token) throws StubServer.ApiError {
		for (Store.Account account : store.accounts) {
			if (account.token.equals(token)) {
				return account.members.get(0);
			}
			for (JSONObject member : account.members) {
				if (member.optString("msgToken").equals(token)) {
					return member;
				}
			}
		}
		throw new StubServer.ApiError("not logged in");
	}

	private static JSONArray records(JSONObject member) throws Exception {
		JSONObject list = member.optJSONObject("appListWeightResult");
		if (list == null) {
			list = new JSONObject().put("listRecordWeight", new JSONArray());
			member.put("appListWeightResult", list);
		}
		return list.getJSONArray("listRecordWeight");
	}

	private static JSONObject detail(JSONObject member, String type) throws Exception {
		JSONArray records = records(member);
		float height = number(member, "height") / 100f;
		float age = number(member, "age");
		String gender = member.optString("gender");
		boolean male = gender.contains("男") || gender.equalsIgnoreCase("male");
		float waist = number(member, "waistline");
		float hip = number(member, "hipline");
		float target = number(member, "targetWeight");
		float weight = records.length() > 0 ? number(records.getJSONObject(0), "weight") : number(member, "weight");
		float previous = records.length() > 1 ? number(records.getJSONObject(1), "weight") : weight;

		float bmi = height > 0 ? weight / (height * height) : 0;
		float fatRate = bmi > 0 ? Math.max(0, 1.2f * bmi + 0.23f * age - 10.8f * (male ? 1 : 0) - 5.4f) : 0;
		float whr = hip > 0 ? waist / hip : 0;
		int metabolism = weight > 0 && height > 0 ? Math.round(10 * weight + 625 * height - 5 * age + (male ? 5 : -161)) : 0;
		float lost = previous - weight;

		JSONObject detail = new JSONObject();
		detail.put("nickName", member.optString("nickName"));
		detail.put("userImg", member.optString("userImg"));
		detail.put("currentWeight", format(weight, 1));
		detail.put("lostWeight", format(lost, 1));
		detail.put("lostWeightComment", lost > 0 ? "Down from last time" : lost < 0 ? "Up from last time" : "Same as last time");
		detail.put("differetWeightComment", format(target > 0 ? weight - target : 0, 1));
		detail.put("bMI", format(bmi, 1));
		detail.put("bMIComment", bmi < 18.5f ? "Underweight" : bmi < 24 ? "Normal" : bmi < 28 ? "Overweight" : "Obese");
		String[] fatGrade = grade(fatRate, male ? 10 : 20, male ? 20 : 30);
		detail.put("fat", format(weight * fatRate / 100, 1));
		detail.put("fatComment", fatGrade[0]);
		detail.put("fatColor", fatGrade[1]);
		detail.put("fatRate", format(fatRate, 1));
		detail.put("fatRateComment", fatGrade[0]);
		detail.put("fatRateColor", fatGrade[1]);
		String[] whrGrade = grade(whr, 0, male ? 0.9f : 0.85f);
		detail.put("wHR", format(whr, 2));
		detail.put("wHRComment", whr > 0 ? whrGrade[0] : "");
		detail.put("wHRColor", whr > 0 ? whrGrade[1] : "");
		// below nine tenths of a kcal per kg an hour (a little less for women) counts as low
		String[] metabolismGrade = grade(metabolism, weight * (male ? 24 : 22.8f) * 0.9f, Float.MAX_VALUE);
		detail.put("metabolism", String.valueOf(metabolism));
		detail.put("metabolismComment", metabolism > 0 ? metabolismGrade[0] : "");
		detail.put("metabolismColor", metabolism > 0 ? metabolismGrade[1] : "");

		JSONObject list = new JSONObject();
		for (String key : new String[] { "msgToken", "isAdmin", "height", "targetWeight", "waistline", "hipline", "age",
				"userSignature", "gender", "distance", "calorie" }) {
			list.put(key, member.optString(key));
		}
		list.put("type", type);
		list.put("standardMinBmi", "18.5");
		list.put("standardMaxBmi", "24");
		list.put("standardMinWeight", format(18.5f * height * height, 1));
		list.put("standardMaxWeight", format(24 * height * height, 1));
		list.put("targetWeight", member.optString("targetWeight"));
		list.put("targetBMI", format(height > 0 ? target / (height * height) : 0, 1));
		JSONArray weights = new JSONArray();
		JSONArray bmis = new JSONArray();
		for (JSONObject point : trend(records, type)) {
			weights.put(point);
			float value = number(point, "weight");
			bmis.put(new JSONObject().put("date", point.getString("date")).put("bMI",
					format(height > 0 ? value / (height * height) : 0, 1)));
		}
		list.put("listRecordWeight", weights);
		list.put("listBMI", bmis);
		return new JSONObject().put("detailWeight", detail).put("appListWeightResult", list);
	}

	/** day: every record; week and month: the mean of each week (dated by its Monday) or month, newest first. */
	private static List<JSONObject> trend(JSONArray records, String type) throws Exception {
		List<JSONObject> points = new ArrayList<JSONObject>();
		if ("day".equals(type)) {
			for (int i = 0; i < records.length(); i++) {
				points.add(records.getJSONObject(i));
			}
			return points;
		}
		Map<String, float[]> sums = new LinkedHashMap<String, float[]>();
		for (int i = 0; i < records.length(); i++) {
			LocalDate date = LocalDate.parse(records.getJSONObject(i).getString("date"));
			String key = "week".equals(type) ? date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()
					: date.toString().substring(0, 7);
			float[] sum = sums.computeIfAbsent(key, k -> new float[2]);
			sum[0] += number(records.getJSONObject(i), "weight");
			sum[1]++;
		}
		for (Map.Entry<String, float[]> entry : sums.entrySet()) {
			points.add(new JSONObject().put("date", entry.getKey()).put("weight", format(entry.getValue()[0] / entry.getValue()[1], 1)));
		}
		return points;
	}

	/** The comment and the colour word the app matches: under low, up to high, over high. */
	private static String[] grade(float value, float low, float high) {
		if (value < low) {
			return new String[] { "Low", "蓝" };
		}
		return value <= high ? new String[] { "Normal", "绿" } : new String[] { "High", "红" };
	}

	static float number(JSONObject object, String key) {
		try {
			return Float.parseFloat(object.optString(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String format(float value, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", value);
	}
}
