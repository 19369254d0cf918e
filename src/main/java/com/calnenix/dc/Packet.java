/*
 * Carries one request between the queue and the sender: its parameters, the url, the outcome the
 * sender records (status, response body, times) and a retry count. toQueryString joins the
 * parameters as key=value pairs separated by '&' in the map's iteration order, without encoding;
 * for {a=1, b=2} in a sorted map it gives a=1&b=2, and null or empty parameters give an empty
 * string.
 */
package com.calnenix.dc;

import java.io.Serializable;
import java.util.Map;

	/**
	 * Serializable holder for one request: its parameters, url, retry count and response.
	 */
	public final class Packet implements Serializable
	{
		private static int serialVersion;
		private Map<String,String> params = null;
		private String url = null;
		/**
		 * Raised by the event processor after each failed send and compared with the configured
		 * maximum to decide whether to requeue.
		 */
		private int retryCount = 0;
		private long requestTime = 0;
		private long responseTime = 0;
		/**
		 * Stays 0 until a status is set; a send that leaves it at 0 without throwing is handled by
		 * the event processor like a 4xx.
		 */
		private int status = 0;
		private String responseBody = null;

		public Packet () {
			
		}
		
		/**
		 * The map is stored as given, not copied, so later changes to it show up in the query
		 * string.
		 */
		public Packet (Map<String,String> params)
		{
			this.params = params;
		}
		
		private static String buildQueryString(Map<String, String> params) 
		{
			if (params == null || params.size() == 0)
			{
				return "" ;
			}
			StringBuilder queryStringBuilder = new StringBuilder();
			boolean appended = false;
			queryStringBuilder.append("");
			for (String key: params.keySet()){
				if (appended){
					queryStringBuilder.append("&");
				}else{
					appended = true;
				}
				queryStringBuilder.append(key);
				queryStringBuilder.append("=");
				queryStringBuilder.append(params.get(key));
			}
			return queryStringBuilder.toString();

		}
		
		public String toQueryString() {
			return Packet.buildQueryString(this.params);
		}
		
		public void setStatus(int status) {
			this.status = status;
		}
		
		public void setRequestTime(long requestTime) {
			this.requestTime = requestTime;
		}
		
		public void setResponseBody(String responseBody) {
			this.responseBody = responseBody;
		}
		
		public long getResponseTime() {
			return responseTime;
		}
		
		public void setUrl(String url) {
			this.url = url;
		}
		public void setResponseTime(long responseTime) {
			this.responseTime = responseTime;
		}
		
		public int getStatus() {
			return status;
		}
		
		/**
		 * Class not allowed to clone
		 * @return Object : never returns.
		 * @throws CloneNotSupportedException always
		 */
		public Object clone() throws CloneNotSupportedException 
		{
			throw new CloneNotSupportedException("Clone the Packet, You can not, hmm");
		}
		
		public String getResponseBody() {
			return responseBody;
		}
		
		public int getRetryCount() {
			return retryCount;
		}
		
		public void incrementRetryCount() {
			retryCount++;
		}
		
		public String getUrl() {
			return url;
		}
	}
