/*
 * Sends form-encoded POST or GET requests over HTTPS and uploads files as multipart POSTs,
 * returning the response body as a string. Both send overloads build the URL as a base plus the
 * action name plus ".action", put the payload in a single "sendinfo" parameter, and go through
 * post, formatParams and httpRequest. httpRequest chooses its timeouts from net_level, and if a
 * response line holds the marker "json:" it returns only the text after it. Failures come back as
 * return values rather than exceptions: "Timeout" from httpRequest and null from uploadFile.
 */
package com.torvoro.utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class WebSocketHttpRequester
{

	public static OutputStream outStream;

	public static Socket socket;

	public static SocketAddress address;

	public static String host;

	public static int port;

	public static String result;

	public static URL url;

	/**
	 * 通过HTTPS POST请求指定的action并返回结果
	 * 
	 * @param actionName
	 * @param sendInfo
	 * @return
	 */
	public String send(String actionName, String sendInfo, int net_level)
			throws Exception
	{
		String requestUrl = Constant.getInstance().getRequestUrl();
		requestUrl = requestUrl + actionName + ".action";

		Map<String, String> params = new HashMap<String, String>();
		params.put("sendinfo", sendInfo);

		return post(requestUrl, params, true,net_level);
	}

	/**
	 * 通过HTTPS POST请求指定主机上的action并返回结果
	 * 
	 * @param actionName
	 * @param sendInfo
	 * @return
	 */
	public String send(String host, String actionName, String sendInfo, int net_level)
			throws Exception
	{
		String requestUrl = host;
		requestUrl = requestUrl + actionName + ".action";

		Map<String, String> params = new HashMap<String, String>();
		params.put("sendinfo", sendInfo);

		return post(requestUrl, params, true,net_level);
	}

	private static final String GET = "GET";
	private static final String POST = "POST";

	/***
	 * 
	 * 功能: 发送HTTPS请求 返回类型： String 参数： @param url 参数： @param type 参数： @param
	 * content 参数： @return
	 */
	private static String httpRequest(String url, String type, String content,
			boolean retContent, int net_level)
	{
		StringBuffer sb = new StringBuffer();
		// 创建SSLContext对象，并使用默认的信任管理器初始化
		SSLContext sslContext = null;

		SSLSocketFactory ssf = null;

		HttpsURLConnection httpUrlConn = null;
		InputStream inputStream = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		String line = null;
		String returnInfo = null;

		try
		{
			// Initializing with null key and trust managers makes the context use the platform
			// defaults for certificate checks.
			sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, null, new SecureRandom());

			// 从上述SSLContext对象中得到SSLSocketFactory对象
			ssf = sslContext.getSocketFactory();
			URL url_connect = new URL(url);
			httpUrlConn = (HttpsURLConnection) url_connect.openConnection();
			// 根据网络等级设置超时时间
			if (net_level == 1) {
				httpUrlConn.setConnectTimeout(6000);
				httpUrlConn.setReadTimeout(8000);
			} else if (net_level == 2) {
				httpUrlConn.setConnectTimeout(22000);
				httpUrlConn.setReadTimeout(20000);
			} else if (net_level == 3) {
				httpUrlConn.setConnectTimeout(14000);
				httpUrlConn.setReadTimeout(12000);
			} else if (net_level == 4) {
				httpUrlConn.setConnectTimeout(8000);
				httpUrlConn.setReadTimeout(8000);
			} else {
				httpUrlConn.setConnectTimeout(14000);
				httpUrlConn.setReadTimeout(12000);
			}
			// 为当前将请求的 URL 设置 SSLSocketFactory
			// SSLSocketFactory 是创建 SSLSocket 的工厂.
			httpUrlConn.setSSLSocketFactory(ssf);

			httpUrlConn.setDoOutput(true);
			httpUrlConn.setDoInput(true);
			httpUrlConn.setUseCaches(false);
			httpUrlConn.setRequestMethod(type);
			if (GET.equalsIgnoreCase(type))
			{
				httpUrlConn.connect();
			}
			// A null body, which formatParams returns for null parameters or on an encoding error,
			// means nothing is written.
			if (null != content)
			{
				OutputStreamWriter out = new OutputStreamWriter(
						httpUrlConn.getOutputStream(), "UTF-8");
				out.write(content);
				out.flush();
				out.close();
			}
			// 从输入流读取返回内容
			inputStream = httpUrlConn.getInputStream();
			isr = new InputStreamReader(inputStream, "utf-8");
			br = new BufferedReader(isr);
			StringBuffer buffer = new StringBuffer();

			// 尝试从JSP输出中截取
			while ((line = br.readLine()) != null)
			{
				// Reading stops at the first line containing "json:" and returns only what follows
				// the marker, dropping all earlier lines; for example, "<p>json:{"a":1}" yields
				// {"a":1}. Without a marker, all lines are joined with no line breaks.
				if (line.indexOf("json:") != -1)
				{
					returnInfo = line.substring(line.indexOf("json:") + 5, line.length());
					break;
				} else
				{
					buffer.append(line);
				}
			}

			if (returnInfo != null)
			{
				sb.append(returnInfo);
			} else
			{
				sb.append(buffer.toString());
			}
		} catch (ConnectException ce)
		{
			// Any failure, including a URL that is not HTTPS failing the cast or an HTTP error
			// status making getInputStream throw, is reported as the string "Timeout", so callers
			// cannot tell a real timeout from other errors.
			return "Timeout";
		} catch (Exception e)
		{
			return "Timeout";
		} finally
		{
			// This runs even after a catch block has returned.
			try
			{
				// 释放资源
				if (br != null)
				{
					br.close();
				}
				if (isr != null)
				{
					isr.close();
				}
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (httpUrlConn != null)
				{
					httpUrlConn.disconnect();
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}

		}
		return sb.toString();
	}

	/**
	 * 将参数拼接为URL编码的表单字符串
	 * 
	 * @param params
	 * @return
	 */
	private static String formatParams(Map<String, String> params)
	{
		// A null map gives null, which makes httpRequest send no body.
		if (params == null)
		{
			return null;
		} else
		{
			try
			{
				StringBuffer bs = new StringBuffer();
				for (Map.Entry<String, String> entry : params.entrySet())
				{
					// Keys are appended as they are and only values are URL-encoded; for example,
					// {sendinfo="a b&c"} becomes "sendinfo=a+b%26c".
					bs.append(entry.getKey()).append("=")
							.append(URLEncoder.encode(entry.getValue(), "UTF-8"))
							.append("&");
				}
				// Drops the trailing "&". An empty map leaves the buffer empty, so substring(0,
				// -1) throws and the catch returns null.
				return bs.substring(0, bs.length() - 1);
			} catch (Exception e)
			{
				return null;
			}
		}

	}

	/**
	 * post 提交数据
	 * 
	 * @param address
	 * @param parameters
	 * @param ifReturnInfo
	 * @return
	 * @throws Exception
	 */
	public static String post(String address, Map<String, String> parameters,
			boolean ifReturnInfo, int net_level) throws Exception
	{
		return httpRequest(address, POST, formatParams(parameters),ifReturnInfo,
				net_level);
	}

	/**
	 * get 获取数据
	 * 
	 * @param address
	 * @param parameters
	 * @param ifReturnInfo
	 * @return
	 * @throws Exception
	 */
	public static String get(String address, Map<String, String> parameters,
			boolean ifReturnInfo, int net_level) throws Exception
	{
		return httpRequest(address, GET, formatParams(parameters),ifReturnInfo,
				net_level);
	}

	/**
	 * Unlike httpRequest, this uses a plain HttpURLConnection with no timeouts set and returns
	 * null on any exception.
	 */
	public static String uploadFile(String RequestURL, String filePath)
	{
		String result = null;

		try
		{

			// The boundary must match the one in the Content-Type header and must not occur inside
			// the file bytes.
			String BOUNDARY = "========7d4a6d158c9"; // 数据分隔线

			URL url = new URL(RequestURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);

			// 设置请求头参数
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("Charsert", "UTF-8");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = new DataOutputStream(conn.getOutputStream());

			File file = new File(filePath);

			// 文件开头
			StringBuilder fileBegin = new StringBuilder();
			fileBegin.append("--");
			fileBegin.append(BOUNDARY);
			fileBegin.append("\r\n");
			// The filename field carries the full local path exactly as given, not just the file's
			// name.
			fileBegin
					.append("Content-Disposition: form-data;name=\"myFile\";filename=\""
							+ filePath + "\"\r\n");
			fileBegin.append("Content-Type:application/octet-stream\r\n\r\n");
			byte[] fileBeginBytes = fileBegin.toString().getBytes();
			out.write(fileBeginBytes);

			DataInputStream in = new DataInputStream(new FileInputStream(file));
			int bytes = 0;
			byte[] bufferOut = new byte[1024];
			while ((bytes = in.read(bufferOut)) != -1)
			{
				out.write(bufferOut, 0, bytes);
			}

			out.write("\r\n".getBytes()); // 多个文件时，二个文件之间加入这个
			in.close();

			// 最后添加数据分隔线
			StringBuilder builder = new StringBuilder();
			// Together with the "\r\n" written after the file bytes, this closes the part, giving
			// "\r\n--BOUNDARY--\r\n".
			builder.append("--");
			builder.append(BOUNDARY);
			builder.append("--");
			builder.append("\r\n");
			byte[] endData = builder.toString().getBytes();
			out.write(endData);
			out.flush();
			out.close();

			// 定义BufferedReader输入流来读取URL的响应

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));

			StringBuffer sb = new StringBuffer();
			String line = null;
			String resultInfo = null;

			// 尝试从JSP输出中截取
			while ((line = reader.readLine()) != null)
			{
				// Here the marker line is returned at once, cut at a fixed offset of 5, which
				// equals the text after "json:" only when the marker begins the line.
				if (line.indexOf("json:") != -1)
				{
					resultInfo = line.substring(5, line.length());
					return resultInfo;
				}
				sb.append(line);
			}

			// 按原样返回
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
			}
			return sb.toString();

		} catch (Exception e)
		{
			// A missing file, a connection error or an HTTP error status is printed here, and the
			// method returns null.
			e.printStackTrace();
		}
		return result;
	}
}
