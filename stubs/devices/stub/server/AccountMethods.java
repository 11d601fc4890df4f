/*
 * Stand-in for the app's web server: the version check, the accounts (sign-up by SMS code, third-party
 * sign-in, login, password reset and change) and their members (add, edit, photo upload).
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class AccountMethods {

	/** The version the server offers, whether it must be installed, and where it is. */
	public static int offeredVersion = 1;
	public static boolean allowSkip = true;
	public static String downloadUrl = "";

	/** The member fields that register (add member) and editUserInfo take from the request. */
	private static final String[] MEMBER_FIELDS = { "nickName", "userImg", "height", "weight", "waistline", "hipline",
			"age", "userSignature", "gender", "targetWeight" };

	/** The last code sent to each phone number (what its owner reads on the phone). */
	public static final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();

	static void install(StubServer server) {
		Store store = server.store;
		Map<String, Store.Account> thirdParty = new HashMap<String, Store.Account>();
		Random random = new Random();
		server.register("start", params -> {
			boolean newer = Integer.parseInt(params.get("appVersion")) < offeredVersion;
			JSONObject check = new JSONObject();
			check.put("needUpdate", newer ? "Y" : "N");
			check.put("allowSkip", allowSkip ? "Y" : "N");
			check.put("verDesc", "version " + offeredVersion);
			check.put("downloadUrl", downloadUrl);
			return new JSONObject().put("versionCheck", check);
		});
		server.register("my", params -> answer(store.memberList(store.byToken(params.get("msgToken"))), params));
		// The code is "sent" to the phone; the app receives it too and compares it with what is typed.
		server.register("sendSms", params -> {
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(params.get("mobile"), code);
			return new JSONObject().put("info", code);
		});
		server.register("login", params -> {
			Store.Account account = byMobile(store, params.get("username"));
			if (!account.password.equals(params.get("password"))) {
				throw new StubServer.ApiError("wrong password");
			}
			return answer(store.memberList(account), params);
		});
		server.register("register", params -> {
			if (params.containsKey("msgToken")) {
				// a member added to the logged-in account; the answer lists the new member
				JSONObject member = store.addMember(store.byToken(params.get("msgToken")), false);
				copyFields(params, member);
				return answer(new JSONObject().put("appUserInfoResults", new JSONArray().put(member)), params);
			}
			if (params.containsKey("platForm")) {
				// a third-party account: made on its first sign-in, the same account afterwards
				String key = params.get("platForm") + ":" + params.get("username");
				Store.Account account = thirdParty.get(key);
				if (account == null) {
					account = store.addAccount(null, null);
					copyFields(params, account.members.get(0));
					thirdParty.put(key, account);
				}
				return answer(store.memberList(account), params);
			}
			String mobile = params.get("mobile");
			checkCode(smsCodes, mobile, params.get("verifycode"));
			for (Store.Account account : store.accounts) {
				if (mobile.equals(account.mobile)) {
					throw new StubServer.ApiError("this number is already registered");
				}
			}
			smsCodes.remove(mobile);
			return answer(store.memberList(store.addAccount(mobile, params.get("password"))), params);
		});
		server.register("forgotPassword", params -> {
			String mobile = params.get("mobile");
			checkCode(smsCodes, mobile, params.get("verifycode"));
			Store.Account account = byMobile(store, mobile);
			account.password = params.get("password");
			smsCodes.remove(mobile);
			return new JSONObject().put("info", "The password was reset");
		});
		server.register("passwordSubmit", params -> {
			Store.Account account = store.byToken(params.get("msgToken"));
			if (!account.password.equals(params.get("origPwd"))) {
				throw new StubServer.ApiError("the old password is wrong");
			}
			account.password = params.get("newPwd");
			return new JSONObject().put("info", "The password was changed");
		});
		// msgToken is the member's own token; the answer lists the members of its account
		server.register("editUserInfo", params -> {
			for (Store.Account account : store.accounts) {
				for (JSONObject member : account.members) {
					if (member.getString("msgToken").equals(params.get("msgToken"))) {
						copyFields(params, member);
						return answer(store.memberList(account), params);
					}
				}
			}
			throw new StubServer.ApiError("unknown member");
		});
		// multipart upload of a picture: stored and served back at the fileUrl of the answer
		server.registerPath("client/app/o_upload_image.do", (contentType, body) -> {
			String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split(Pattern.quote(boundary))) {
				int headerEnd = part.indexOf("\r\n\r\n");
				int name = part.indexOf("filename=\"");
				if (headerEnd < 0 || name < 0 || name > headerEnd) {
					continue;
				}
				String fileName = part.substring(name + 10, part.indexOf('"', name + 10));
				byte[] data = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				String path = "upload/" + random.nextInt(Integer.MAX_VALUE) + "/" + fileName;
				return new JSONObject().put("fileUrl", server.putFile(path, data));
			}
			return new JSONObject().put("error", "no file");
		});
	}

	/** A member list as answered: in English (language=en) the stored gender 男/女 reads Male/Female. */
	private static JSONObject answer(JSONObject result, Map<String, String> params) throws Exception {
		result = new JSONObject(result.toString());
		JSONArray members = result.getJSONArray("appUserInfoResults");
		for (int i = 0; "en".equals(params.get("language")) && i < members.length(); i++) {
			JSONObject member = members.getJSONObject(i);
			String gender = member.optString("gender");
			member.put("gender", "男".equals(gender) ? "Male" : "女".equals(gender) ? "Female" : gender);
		}
		return result;
	}

	private static Store.Account byMobile(Store store, String mobile) throws StubServer.ApiError {
		for (Store.Account account : store.accounts) {
			if (mobile != null && mobile.equals(account.mobile)) {
				return account;
			}
		}
		throw new StubServer.ApiError("unknown number");
	}

	private static void checkCode(Map<String, String> smsCodes, String mobile, String code) throws StubServer.ApiError {
		if (code == null || !code.equals(smsCodes.get(mobile))) {
			throw new StubServer.ApiError("wrong verification code");
		}
	}

	private static void copyFields(Map<String, String> params, JSONObject member) throws Exception {
		for (String key : MEMBER_FIELDS) {
			if (params.containsKey(key)) {
				member.put(key, params.get(key));
			}
		}
	}
}
