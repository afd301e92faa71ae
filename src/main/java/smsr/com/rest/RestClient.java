package smsr.com.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one HTTP request to a URL and keeps what came back.
 */
public class RestClient
{
	private final String url;
	private int responseCode;
	private String response;

	public RestClient(String url)
	{
		this.url = url;
	}

	/**
	 * Sends the request with the given method; a POST goes with an empty body. Any HTTP
	 * status is kept with the body that came with it; a failed connection or read throws.
	 */
	public void Execute(RequestMethod method) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method.name());
			if (method == RequestMethod.POST) {
				conn.setDoOutput(true);
				conn.getOutputStream().close();
			}
			responseCode = conn.getResponseCode();
			InputStream in = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			response = in == null ? "" : read(in);
		} finally {
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	/** The body of the answer as text. */
	public String getResponse()
	{
		return response;
	}
}
