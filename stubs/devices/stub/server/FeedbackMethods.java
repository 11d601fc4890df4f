/*
 * Stand-in for the app's web server: the feedback thread of each account (messages with the staff's
 * replies) and the error reports the app sends.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackMethods {

	/** Each account's messages by its token: {"date", "content", "replies": [{"date", "reply"}]}. */
	public static final Map<String, JSONArray> guestBooks = new HashMap<String, JSONArray>();
	/** The error texts the app reported. */
	public static final List<String> errors = new ArrayList<String>();

	static void install(StubServer server) {
		Store store = server.store;
		server.register("myguestbook", params -> {
			Store.Account account = store.byToken(params.get("msgToken"));
			return new JSONObject().put("listGuestBook", guestBook(account));
		});
		server.register("guestbook", params -> {
			Store.Account account = store.byToken(params.get("msgToken"));
			String content = params.get("content");
			if (content == null || content.isEmpty()) {
				throw new StubServer.ApiError("the message is empty");
			}
			guestBook(account).put(message(content));
			return new JSONObject();
		});
		server.register("recordError", params -> {
			errors.add(params.get("error"));
			return new JSONObject().put("info", "Thank you, the report was sent");
		});
	}

	public static synchronized JSONArray guestBook(Store.Account account) {
		JSONArray messages = guestBooks.get(account.token);
		if (messages == null) {
			messages = new JSONArray();
			guestBooks.put(account.token, messages);
		}
		return messages;
	}

	/** A new message, dated now, with no replies yet. */
	public static JSONObject message(String content) throws Exception {
		JSONObject message = new JSONObject();
		message.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		message.put("content", content);
		message.put("replies", new JSONArray());
		return message;
	}
}
