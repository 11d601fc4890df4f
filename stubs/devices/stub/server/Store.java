/*
 * Stand-in for the app's web server: the data it keeps in memory, accounts with their members.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Store {

	/** A login account: its phone number, password, token and members (the first one the admin). */
	public static class Account {
		public String mobile;
		public String password;
		public final String token = UUID.randomUUID().toString();
		public final List<JSONObject> members = new ArrayList<JSONObject>();
	}

	public final List<Account> accounts = new ArrayList<Account>();
	private int nextId = 1;

	/** Makes an account with its admin member. */
	public Account addAccount(String mobile, String password) throws Exception {
		Account account = new Account();
		account.mobile = mobile;
		account.password = password;
		accounts.add(account);
		addMember(account, true).put("nickName", mobile);
		return account;
	}

	/** Adds a member with empty fields; its "msgToken" is the member's own token, "id" its record id. */
	public JSONObject addMember(Account account, boolean admin) throws Exception {
		JSONObject member = new JSONObject();
		member.put("id", String.valueOf(nextId++));
		member.put("msgToken", UUID.randomUUID().toString());
		member.put("isAdmin", admin ? "true" : "false");
		for (String key : new String[] { "nickName", "userImg", "height", "weight", "waistline", "hipline", "age",
				"userSignature", "gender", "targetWeight", "distance", "calorie" }) {
			member.put(key, "");
		}
		account.members.add(member);
		return member;
	}

	public Account byToken(String token) throws StubServer.ApiError {
		for (Account account : accounts) {
			if (account.token.equals(token)) {
				return account;
			}
		}
		throw new StubServer.ApiError("not logged in");
	}

	/** The shared member-list payload: the account token and its members. */
	public JSONObject memberList(Account account) throws Exception {
		JSONObject result = new JSONObject();
		result.put("msgToken", account.token);
		result.put("appUserInfoResults", new JSONArray(account.members));
		return result;
	}
}
