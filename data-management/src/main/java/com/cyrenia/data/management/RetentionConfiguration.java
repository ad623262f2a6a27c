package com.cyrenia.data.management;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrenia.data.configuration.VMAConfiguation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetentionConfiguration {
	private static final Logger LOG = LoggerFactory.getLogger(RetentionConfiguration.class);
	private VMAConfiguation configuration = null;
	/**
	 * Replaced only after a response parses and validates, so a failed fetch keeps the previous
	 * policy.
	 */
	private Retention retention = null;

	public RetentionConfiguration(VMAConfiguation configuration) {
		this.configuration = configuration;
	}

	/**
	 * Exceptions are logged and swallowed, so callers get the last good policy on failure and null
	 * if no fetch has ever succeeded.
	 */
	public Retention getRetentionPolicy() {
		LOG.info("Retrieve retention policy from: " + configuration.getConnectionString());
		try {
			getPolicyFromAPI();
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
		return getRetention();
	}

	private void getPolicyFromAPI() throws ClientProtocolException, IOException {
		CloseableHttpClient client = createHttpClient();
		String baseURL = configuration.getProtocol() + "://" + configuration.getConnectionString();

		HttpGet request = new HttpGet(baseURL + "/api/retentions");
		request.addHeader("content-type", "application/json");
		request.addHeader("accept", "application/json");
		// Basic authentication: "user:password" encoded as UTF-8, then Base64.
		String auth = configuration.getUser() + ":" + configuration.getPassword();
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
		request.addHeader("Authorization", "Basic " + encodedAuth);

		// The client is closed in the finally block even when execute or reading the body throws.
		try {
			CloseableHttpResponse response = client.execute(request);
			String responseMessage = EntityUtils.toString(response.getEntity());
			setRetention(responseMessage);
		} finally {
			client.close();
		}
	}

	private CloseableHttpClient createHttpClient() {
		return HttpClients.createDefault();
	}

	/**
	 * The body must start with "[" and end with "]" and hold exactly one element: "[{...}]" is
	 * accepted, while "[]", two elements, a bare object or surrounding whitespace throw.
	 */
	private void setRetention(String responseMessage) throws RuntimeException {
		
		if (responseMessage.startsWith("[") && responseMessage.endsWith("]")) {
			Gson gson = new GsonBuilder().create();
			Retention[] retentions = gson.fromJson(responseMessage, Retention[].class);
			if (retentions.length != 1) {
				throw new RuntimeException("Invalid data retention message length: " + responseMessage);
			}
			retentions[0].validate();
			this.retention = retentions[0];
		}
		else {
			throw new RuntimeException("Response from " + configuration.getConnectionString() + " is not valid.");
		}
	}

	/**
	 * Logs when no policy is held and returns null, which makes dropCollections skip its work.
	 */
	private Retention getRetention() {
		if (null == this.retention) {
			LOG.info("The retention policy is not available.");
		}
		return this.retention;
	}
}
