/*
 * Stand-in for the app's web server: the account's members as the My page changes them (a sub-member
 * taken off the account).
 */
package stub.server;

import org.json.JSONObject;

public class RelationMethods {

	static void install(StubServer server) {
		Store store = server.store;
		// msgToken is the account's token, childToken the member's own; the answer lists the members left
		server.register("deleteRelation", params -> {
			Store.Account account = store.byToken(params.get("msgToken"));
			for (JSONObject member : account.members) {
				if (member.getString("msgToken").equals(params.get("childToken")) && !"true".equals(member.optString("isAdmin"))) {
					account.members.remove(member);
					return store.memberList(account);
				}
			}
			throw new StubServer.ApiError("no such member");
		});
	}
}
