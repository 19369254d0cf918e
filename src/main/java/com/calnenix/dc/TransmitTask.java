package com.calnenix.dc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Stack;

import javax.net.ssl.SSLException;

/**
 * this class will do all the POST / GET / transmission tasks to the webserver.
 *
 */
 public final class TransmitTask{

	 private LogSink logger;
	 private String baseUrl;
	 private String endpoint;
	 private String version;
	 private Packet request;
	 private Configuration settings;

	 /**
	  * Constructor
	  * creates a new TransmitTask.
	  * @param data - the data to send to the server
	  * @param baseUrl - the base url of the log server to send to
	  * @param logger - the log sink
	  * @param configuration - the collector configuration
	  */
	 public TransmitTask(final Packet data, final String baseUrl,
			 final LogSink logger, Configuration configuration) {
		 this.logger = logger;
		 this.baseUrl = baseUrl;
		 this.endpoint = "";
		 this.version = "";
		 this.request = data;
		 this.settings = configuration;
	 }

	 /**
	  * Constructor
	  * creates a new TransmitTask.
	  * @param data - the data to send to the server
	  * @param baseUrl - the base url of the log server to send to
	  * @param endpoint - the last path segment of the POST url
	  * @param version - the path segment between the base url and the endpoint
	  * @param logger - the log sink
	  * @param configuration - the collector configuration
	  */
	 public TransmitTask(final Packet data, final String baseUrl,
			 final String endpoint, final String version,
			 final LogSink logger, Configuration configuration) {
		 this.logger = logger;
		 this.baseUrl = baseUrl;
		 this.endpoint = endpoint;
		 this.version = version;
		 this.request = data;
		 this.settings = configuration;
	 }
	 
	 
	 /**
	  * Sends p to requestUrl and returns it with the response code, elapsed time and response body
	  * set; returns null without sending if p or requestUrl is null.
	  */
	 private Packet transmit(final Packet p, final String requestUrl, final String mode ) {
	        HttpURLConnection conn = null;
	        if (p == null) return null;
	        if (requestUrl == null) return null;
	        // Stays 0 until getResponseCode returns, so the catch blocks can tell whether the
	        // server answered before the failure.
	        int responseCode = 0; // if is 0 then the request did not happen
	        InputStream is = null;
	        InputStream es = null;
	        OutputStream os = null;
	        try {
	            this.logger.debug("Start of data transmit");
	            //make sure the thread was not interrupted
	            if (Thread.interrupted())  { throw new InterruptedException();}
	            byte[] bytePayload = null;
	            // Only POST carries a body; a GET sends just the URL, and the packet data is only
	            // logged.
	            if (mode.equals(HTTP_POST)) {
	                bytePayload = p.toQueryString().getBytes();
	            }
	            this.logger.debug("URL:" + requestUrl);
	            this.logger.debug("Data:" + p.toQueryString());
	            URL url = new URL(requestUrl);
	            conn = (HttpURLConnection)url.openConnection();
	            // The read timeout comes from the global collector configuration, not from
	            // settings; the connect timeout is the fixed TIMEOUT.
	            conn.setReadTimeout(DataCollector.getConfiguration().getReadTimeout());
	            conn.setConnectTimeout(TIMEOUT);
	            conn.setDoInput(true);
	            if (mode.equals(HTTP_POST))  conn.setDoOutput(true);
	            conn.setUseCaches(false);
	            conn.setRequestMethod(mode);
	            conn.setRequestProperty("Accept", "*/*");
	            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            conn.setRequestProperty("User-Agent", Defaults.USER_AGENT);
	          // Uses the encoded byte count, which can exceed the character count for non-ASCII
	          // data.
	          if (mode.equals(HTTP_POST)) conn.setRequestProperty("Content-Length", Integer.toString(bytePayload.length));
	            conn.setRequestProperty("Connection", "close");

	            //make sure the thread was not interrupted
	            if (Thread.interrupted())  { throw new InterruptedException();}
	            // Timing starts after setup, so elapsed time covers writing the body and waiting
	            // for the response.
	            long start = System.currentTimeMillis();
	            p.setRequestTime(start); //keeping track of beginning
	            if (mode.equals(HTTP_POST)) {
	                os = conn.getOutputStream();
	                os.write(bytePayload);
	                os.flush();
	            }
	            //perform the transmission and get the response code
	            responseCode = conn.getResponseCode();
	            //make sure the thread was not interrupted
	            if (Thread.interrupted())  { throw new InterruptedException();}
	            // Only these codes read the input stream; any other code reads the error stream,
	            // which may be null.
	            if (200 == responseCode || 304 == responseCode || 204 == responseCode) {

	                is = conn.getInputStream();
	                p.setStatus(responseCode);// storing the response code
	                p.setResponseTime(System.currentTimeMillis() - start);// keeping track of time again
	                this.logger.debug("Request took :" + p.getResponseTime()+ "ms");
	                //read fully
	                byte[] output_data = TransmitTask.readFully(is);
	                p.setResponseBody(new String(output_data)); // storing the response
	                this.logger.debug("successful response :" + new String(output_data));
	            } else {
	                p.setStatus(responseCode);// storing the response code
	                p.setResponseTime(System.currentTimeMillis() - start);// keeping track of time again
	                this.logger.debug("Request errored out in :" + p.getResponseTime()+ "ms . code:" + conn.getResponseCode());
	                es = conn.getErrorStream();
	                byte [] output_data = null;
	                if (es != null) {
	                    output_data = TransmitTask.readFully(es);
	                    p.setResponseBody(new String(output_data));
	                } else {
	                    output_data = "no error stream".getBytes();
	                    p.setResponseBody(new String(output_data));
	                }
	                this.logger.debug("Response was not ok, " + new String(output_data));
	            }

	            this.logger.debug("Transmission successfull");
	        } catch(SocketTimeoutException s)  {
	        	p.setStatus(TransmitTask.ERROR_OFFLINE);
	        	this.logger.warning("SocketTimeoutException : Treating it as if we were offline, this could "
	        			+ "mean the phone is in airplane mode: error message=" + s.getMessage());
			}  catch(SocketException s)  {
	        	p.setStatus(ERROR_OFFLINE);
	        	this.logger.warning("SocketException : Treating it as if we were offline, this could mean the"
	        			+ " phone is in airplane mode: error message=" + s.getMessage());
			} catch(UnknownHostException u) {
				p.setStatus(ERROR_OFFLINE);
				this.logger.warning("UnknownHostException : thrown while transmitting data: error message="
						+ u.getMessage());
			} catch(SSLException e) {
				p.setStatus(500);
				this.logger.debug("SSLException thrown while transmitting data.", e);
			} catch(IOException e) {
				p.setStatus(400);
				this.logger.debug("IOException thrown while trasnmitting data.", e);
			} catch(InterruptedException e)  {
				// An interrupt that arrives after the response keeps the server's code; one that
				// arrives before it reports 500.
				if (responseCode == 0) p.setStatus(500);
				else p.setStatus(responseCode);
				this.logger.debug("InterruptedException occurred while transmitting data.", e);
			} catch(Exception e) {
				// If a code was already received, it is kept.
				if (responseCode == 0) p.setStatus(400);
				this.logger.debug("General Exception Error while transmitting data.", e);
			} finally {
			    // Close failures are ignored, so cleanup never throws.
			    if (conn != null) conn.disconnect();
			    if (os != null) {
			        try {
			            os.close();
			        } catch(IOException e) {}
			    }
			    if (is != null) {
			        try {
			            is.close();
			        } catch (IOException e) {}
			    }
			    if (es != null) {
			        try {
			            es.close();
			        } catch (IOException e) {}
			    }
			}
			this.logger.debug("Transmission of data data.");
			return p;
		}

	    /**
	     * Connect timeout in milliseconds.
	     */
	    static final int TIMEOUT = 15000;

	    /**
	     * Stored as the response code when the network is unreachable; it cannot be mistaken for
	     * an HTTP status.
	     */
	    static final int ERROR_OFFLINE = 16544561;

		static final String HTTP_POST = "POST";
        static final String HTTP_GET = "GET";

		  /**
		   * Transmits the DCS payload to the base url using the HTTP GET method.
		   */
		  public void send() {
              // The URL is baseUrl exactly; the request has no body.
              transmit(request, baseUrl, HTTP_GET);
		  }

        /**
         * Transmits the DCS payload using the HTTP POST method to baseUrl/version/endpoint.
         */
        public void sendPost() {
            StringBuilder query = new StringBuilder();
            query.append(baseUrl);
            query.append("/");
            query.append(version);
            query.append("/");
            query.append(endpoint);
            boolean formatOption = false;
            if (settings.getEncodingMode() != EncodingMode.PLAIN) {
                query.append("?" + ParamKey.DCS_FORMAT.toString() + "=xml");
                formatOption = true;
            }
            if (settings.isDebugEnabled()) {
                // Adds "?" only when the format option has not already started the query string,
                // and "&" after it.
                query.append(formatOption ? "&" : "?");

                query.append(ParamKey.DCS_VERBOSE.toString() + "=true");
            }
            String requestUrl = query.toString();
            transmit(request, requestUrl, HTTP_POST);
        }
		  
		  /**
		   * The packet this transmit task was created with.
		   * @return collector-data
		   */
		  public Packet getRequest(){
			  return this.request;
		  }

		  @Override
			  public Object clone() throws CloneNotSupportedException {
				  throw new CloneNotSupportedException("Clone the TransmitTask, You can not, hmm");
			  }

		  /**
		   * Reads the stream to its end and returns exactly the bytes read; an empty stream gives
		   * an empty array.
		   */
		  public static byte[] readFully(final InputStream is) throws IOException {
		        final Stack<byte[]> buffers = new Stack();
		        int bufferSize = 256;
		        int offset = 0;
		        boolean finish = true;
		        while (finish) {
		            final byte[] buffer = new byte[bufferSize];
		            buffers.push(buffer);
		            offset = 0;
		            // read may return fewer bytes than asked for, so this keeps reading until the
		            // buffer is full or the stream ends.
		            for (int buffer_size = buffer.length; buffer_size > 0;) {
		                int bytes_read = is.read(buffer, offset, buffer_size);
		                if (-1 == bytes_read) {
		                    finish = false;
		                    break;
		                }
		                offset += bytes_read;
		                buffer_size -= bytes_read;
		            }
		        }
		        // Now put the Stack of byte[] buffers into a single linear byte[] of the exact size
		        // in bytes; only the last buffer pushed is partially filled.
		        int chunkLength = offset;
		        // Every buffer but the last is full. For 600 bytes the buffers hold 256, 256 and
		        // 88, so the size is (3-1)*256+88 = 600. For exactly 512 bytes, a third buffer is
		        // left empty: (3-1)*256+0 = 512.
		        offset = (buffers.size() - 1) * bufferSize + offset;
		        final byte[] result = new byte[offset];
		        // Buffers are popped newest first, so the result is filled from the end backward:
		        // first the partial chunk, then full 256-byte chunks.
		        while (buffers.size() > 0) {
		            byte[] buffer = buffers.pop();
		            offset -= chunkLength;
		            System.arraycopy(buffer, 0, result, offset, chunkLength);
		            chunkLength = 256;
		        }
		        return result;
		    }

		   }
