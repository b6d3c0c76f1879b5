package polis.app.callrecorder.pro.cloud.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * One client per process. getClient() throws until initClient() has run.
 */
public class DropboxClientHolder {
	private static DbxClientV2 client;
	private static String clientToken;

	/**
	 * Get dropbox client
	 */
	public static DbxClientV2 getClient() {
		if (client == null)
			throw new IllegalStateException("Client not initialized.");
		else
			return client;
	}

	/**
	 * Create a client with the given accessToken and store it for shared use.
	 * A client made with the same token is kept; another token replaces it.
	 * 
	 * @param accessToken
	 *            Access token for making API requests for a user.
	 */
	public static void initClient(String accessToken) {
		if (client == null || !accessToken.equals(clientToken)) {
			clientToken = accessToken;
			DbxRequestConfig requestConfig = DbxRequestConfig
					.newBuilder("call-recorder").withHttpRequestor(com.dropbox.core.http.StandardHttpRequestor.INSTANCE)
					.build();
			client = new DbxClientV2(requestConfig, accessToken);
		}
	}
}
