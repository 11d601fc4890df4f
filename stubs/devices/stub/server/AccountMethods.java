/*
 * Stand-in for the app's web server: the version check and the account's members.
 */
package stub.server;

import org.json.JSONObject;

public class AccountMethods {

	/** The version the server offers, whether it must be installed, and where it is. */
	public static int offeredVersion = 1;
	public static boolean allowSkip = true;
	public static String downloadUrl = "";

	static void install(StubServer server) {
		Store store = server.store;
		server.register("start", params -> {
			boolean newer = Integer.parseInt(params.get("appVersion")) < offeredVersion;
			JSONObject check = new JSONObject();
			check.put("needUpdate", newer ? "Y" : "N");
			check.put("allowSkip", allowSkip ? "Y" : "N");
			check.put("verDesc", "version " + offeredVersion);
			check.put("downloadUrl", downloadUrl);
			return new JSONObject().put("versionCheck", check);
		});
		server.register("my", params -> store.memberList(store.byToken(params.get("msgToken"))));
	}
}
