/*
 * Sends one request message to a cloud service over HTTP POST and turns the reply into a message.
 * The constructor stores the service name, version, router address, request and listener.
 * doInBackground runs postData off the main thread. postData builds the URL, encodes or reads the
 * payload, adds context headers and executes the post. On status 200 it hands the reply to
 * parseClientResp, which reads the headers and body. Failures are recorded in the error field
 * rather than thrown, and onPostExecute passes either the parsed message or that error to the
 * listener.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.LogUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * AsyncTask with no input and no progress values; its result is the parsed response message, or
 * null when the request failed.
 */
public class ACServiceClient extends AsyncTask<Void, Void, ACMsg> {
    private static final String TAG = "ACServiceClient";

    private ACMsg req;
    private ACMsgListener listener;
    /**
     * Set by postData on every failure path and read in onPostExecute, which AsyncTask runs after
     * doInBackground has returned.
     */
    private ACException error = null;
    private String serviceName;
    private int serviceVersion;
    private String routerAddr;


    /**
     * @param serviceName 服务名
     * @param serviceVersion 服务版本号
     * @param routerAddr 路由地址
     * @param req 请求msg
     * @param listener 返回msg监听
     */
    public ACServiceClient(String serviceName, int serviceVersion, String routerAddr, ACMsg req, ACMsgListener listener) {
        this.req = req;
        this.listener = listener;
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
        this.routerAddr = routerAddr;
    }

    /**
     * @param name service的服务名
     * @param version service的版本号
     * @param addr 路由地址
     * @return 请求的完整的url
     */
    private String getFullUrl(String name, int version, String addr) {
        return "http://" + addr + "/" + name + "/v" + version + "/" + req.getName();
    }

    @Override
    protected ACMsg doInBackground(Void... params) {
        // Runs on a background thread, as Android requires for network calls; the return value
        // becomes onPostExecute's argument.
        return postData();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ACMsg result) {
        // postData leaves exactly one of result and error set, so the listener gets a single
        // callback: finish for a parsed reply or error for a failure.
        if (result != null) {
            listener.finish(result);
        }
        if (error != null) {
            listener.error(error);
        }
    }

    /**
     * 以POST方式向服务发送请求，返回解包后的响应msg，失败时返回null并记录error
     */
    public ACMsg postData() {
        // Stays null unless a 200 reply parses; every other exit sets error instead.
        ACMsg ret = null;
        String fullUrl = getFullUrl(serviceName, serviceVersion, routerAddr);
        String payloadFormat = req.getPayloadFormat();
        LogUtil.d(TAG, payloadFormat);
        int payloadSize = req.getPayloadSize();
        byte[] payload = req.getPayload();
        // A null format means the request holds only key-values, so the whole message is
        // marshalled into an object payload and stored back on req with its format and byte
        // length.
        if (payloadFormat == null) {
            try {
                payload = ACObjectMarshaller.marshal(req);
            } catch (Exception e) {
                error = new ACException(ACException.MARSHAL_ERROR, e.getMessage());
                return null;
            }
            payloadFormat = "application/x-zc-object";
            payloadSize = payload.length;
            req.setPayload(payload, payloadFormat);
        }

        // Only three formats can be sent; any other format fails here before any network work.
        if (payloadFormat == null || !(payloadFormat.equals("application/octet-stream") || payloadFormat.equals("application/x-zc-object") || payloadFormat.equals("text/json"))) {
            error = new ACException(ACException.WRONG_PAYLOAD_FORMAT, "wrong request payload format");
            return null;
        } else {
            //二进制payload时，key-value写到url里
            if (payloadFormat.equals("application/octet-stream")) {
                // A binary request may hold its data as a stream instead of bytes; the stream is
                // read fully into memory and closed before posting, and a read failure ends the
                // request with INTERNAL_ERROR. With neither bytes nor stream, the post goes
                // without a body.
                if (payload == null) {
                    InputStream is = req.getStreamPayload();
                    if (is != null) {
                        try {
                            payload = ACUtils.inToBytes(is);
                            req.closeStreamPayload();
                        } catch (Exception e) {
                            error = new ACException(ACException.INTERNAL_ERROR, e.getMessage());
                            return null;
                        }
                    }
                }
                Set<String> keys = req.getKeys();
                if (!keys.isEmpty()) {
                    fullUrl += "?";
                }
                // Keys and values are URL-encoded as UTF-8 and joined with "&" in the key set's
                // iteration order, using each value's toString; keys deviceId=5 and name "a b"
                // give "?deviceId=5&name=a+b".
                Iterator<String> itr = keys.iterator();
                while (itr.hasNext()) {
                    String key = itr.next();
                    String valueStr = req.get(key).toString();
                    try {
                        valueStr = URLEncoder.encode(valueStr, "utf-8");
                        key = URLEncoder.encode(key, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    if (itr.hasNext()) {
                        fullUrl += key + "=" + valueStr + "&";
                    } else {
                        fullUrl += key + "=" + valueStr;
                    }
                }
            }

            LogUtil.d(TAG, fullUrl);
            // Logs the key-values only when the request has some.
            if(req.getKeys().size()>0)
                LogUtil.d(TAG, req.toString());

            HttpClient client = new DefaultHttpClient();
            // The configured timeouts are multiplied by 1000 because HttpConnectionParams takes
            // milliseconds.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), ACConfiguration.CONNECT_TIMEOUT * 1000);
            HttpConnectionParams.setSoTimeout(client.getParams(), ACConfiguration.SOCKET_TIMEOUT * 1000);
            HttpPost httpReq = new HttpPost(fullUrl);
            try {
                // An empty or absent payload posts no entity, but Content-Type and the declared
                // length header are still sent.
                if (payload != null && payload.length > 0) {
                    httpReq.setEntity(new ByteArrayEntity(payload));
                }
                httpReq.setHeader("Content-Type", payloadFormat);
                // The declared size comes from req or from the marshalled length, not from the
                // entity, so for a stream payload it is the size recorded on req before the stream
                // was read.
                httpReq.setHeader("X-Zc-Content-Length", String.valueOf(payloadSize));
                //加入签名，域名，操作人等
                if (req.getContext() != null) {
                    if (req.getContext().getMajorDomain() != null) {
                        httpReq.setHeader("X-Zc-Major-Domain", req.getContext().getMajorDomain());
                        LogUtil.d("ACHeader", "domain:" + req.getContext().getMajorDomain());
                    }
                    if (req.getContext().getSubDomain() != null) {
                        httpReq.setHeader("X-Zc-Sub-Domain", req.getContext().getSubDomain());
                        LogUtil.d("ACHeader", "subDomain:" + req.getContext().getSubDomain());
                    }
                    if (req.getContext().getTraceId() != null) {
                        httpReq.setHeader("X-Zc-Trace-Id", req.getContext().getTraceId());
                        LogUtil.d("ACHeader", "traceId:" + req.getContext().getTraceId());
                    }
                    if (req.getContext().getTraceStartTime() != null) {
                        httpReq.setHeader("X-Zc-Trace-Start-Time", req.getContext().getTraceStartTime());
                        LogUtil.d("ACHeader", "traceStartTime:" + req.getContext().getTraceStartTime());
                    }
                    if (req.getContext().getTimestamp() != null) {
                        httpReq.setHeader("X-Zc-Timestamp", req.getContext().getTimestamp());
                        LogUtil.d("ACHeader", "timestamp:" + req.getContext().getTimestamp());
                    }
                    if (req.getContext().getTimeout() != null) {
                        httpReq.setHeader("X-Zc-Timeout", req.getContext().getTimeout());
                        LogUtil.d("ACHeader", "timeout:" + req.getContext().getTimeout());
                    }
                    if (req.getContext().getNonce() != null) {
                        httpReq.setHeader("X-Zc-Nonce", req.getContext().getNonce());
                        LogUtil.d("ACHeader", "nonce:" + req.getContext().getNonce());
                    }
                    if (req.getContext().getUserId() != null) {
                        httpReq.setHeader("X-Zc-User-Id", req.getContext().getUserId());
                        LogUtil.d("ACHeader", "userId:" + req.getContext().getUserId());
                    }
                    if (req.getContext().getSignature() != null) {
                        httpReq.setHeader("X-Zc-User-Signature", req.getContext().getSignature());
                        LogUtil.d("ACHeader", "userSignature:***");
                    }
                    if (req.getContext().getSignature() != null) {
                        httpReq.setHeader("X-Zc-Device-OS", req.getContext().getOs());
                        LogUtil.d("ACHeader", "deviceOs:" + req.getContext().getOs());
                    }
                    if (req.getContext().getSignature() != null) {
                        httpReq.setHeader("X-Zc-Device-Version", req.getContext().getVersion());
                        LogUtil.d("ACHeader", "deviceVersion:" + req.getContext().getVersion());
                    }
                    if (req.getContext().getSignature() != null) {
                        httpReq.setHeader("X-Zc-Device-ID", req.getContext().getDeviceID());
                        LogUtil.d("ACHeader", "deviceId:" + req.getContext().getDeviceID());
                    }
                }
                // Exceptions thrown from here on, including those from parseClientResp, are caught
                // below. Connect and socket timeouts map to TIMEOUT, other socket errors map to
                // INTERNET_ERROR, and anything else maps to INTERNAL_ERROR with the exception
                // text.
                HttpResponse httpResp = client.execute(httpReq);
                // Only status 200 is parsed as a message; any other status becomes an ACException
                // whose code is the HTTP status itself.
                if (httpResp.getStatusLine().getStatusCode() == 200) {
                    //parseResp
                    ret = parseClientResp(httpResp);
                } else {
                    int code = httpResp.getStatusLine().getStatusCode();
                    String errStr;
                    // A 500 body is not read. Other error bodies are read whole and decoded with
                    // the platform default charset, so a 404 with body "not found" gives
                    // ACException(404, "not found").
                    if (code == 500) {
                        errStr = "Internal Error";
                    } else {
                        byte[] bytes = ACUtils.inToBytes(httpResp.getEntity().getContent());
                        errStr = new String(bytes);
                    }
                    LogUtil.d(TAG, "errorCode:" + httpResp.getStatusLine().getStatusCode() + "  errorMessage:" + errStr);
                    error = new ACException(code, errStr);
                }
            } catch (ConnectTimeoutException e) {
                error = new ACException(ACException.TIMEOUT, "connect timeout");
            } catch (SocketTimeoutException e) {
                error = new ACException(ACException.TIMEOUT, "request timeout");
            } catch (SocketException e) {
                error = new ACException(ACException.INTERNET_ERROR, "internet error");
            } catch (Exception e) {
                error = new ACException(ACException.INTERNAL_ERROR, e.toString());
            }
        }

        // Null whenever error was set above, otherwise the parsed reply.
        return ret;
    }

    /**
     * 响应解包
     */
    private ACMsg parseClientResp(HttpResponse httpResp) throws Exception {
        // Builds a message from a 200 reply: the name from x-zc-msg-name, attributes from
        // x-zc-msg-attr_ headers, then the body according to its content type. It throws rather
        // than returning null when the name, format or a promised body is missing, and postData
        // turns that into INTERNAL_ERROR.
        ACMsg resp = new ACMsg();
        String msgName = null;
        Header[] headers = httpResp.getAllHeaders();
        for (int i = 0; i < headers.length; i++) {
            // Header names are compared in lower case and attribute keys keep that case, so
            // "X-Zc-Msg-Attr_Code: 7" becomes key "code" with value "7".
            if (headers[i].getName().toLowerCase().equals("x-zc-msg-name")) {
                msgName = headers[i].getValue();
            } else if (headers[i].getName().toLowerCase().startsWith("x-zc-msg-attr_")) {
                resp.put(headers[i].getName().toLowerCase().substring("x-zc-msg-attr_".length()), headers[i].getValue());
            }
            LogUtil.d(TAG, "header:[" + "name:" + headers[i].getName() + "---value:" + headers[i].getValue() + "]");
        }
        LogUtil.d(TAG, "msgName:" + msgName);
        // A reply without a non-empty message name is rejected, since callers dispatch on a named
        // message.
        if (msgName != null && !msgName.equals("")) {
            resp.setName(msgName);
        } else {
            throw new Exception("no msg name");
        }

        // The reply must use one of the same three formats a request may use.
        String payloadFormat = httpResp.getEntity().getContentType().getValue();
        if (payloadFormat != null && (payloadFormat.equals("application/octet-stream") || payloadFormat.equals("application/x-zc-object")||payloadFormat.equals("text/json")))
            LogUtil.d(TAG, "payloadFormat:" + payloadFormat);
        else
            throw new Exception("invalid payloadFormat");

        // A declared length of 0 means no body, and binary replies still get an empty stream
        // payload of size 0. An unknown length (-1) falls to the else branch and is read like any
        // other body.
        if (httpResp.getEntity().getContentLength() == 0) {
            LogUtil.d(TAG, "content length:0");
            if (payloadFormat.equals("application/octet-stream")) {
                resp.setStreamPayload(null, 0);
            }
        } else {
            InputStream in = httpResp.getEntity().getContent();
            if (in != null) {
                //length >10M
                if (httpResp.getEntity().getContentLength() > 10 * 1024 * 1024 && payloadFormat.equals("application/octet-stream")) {
                    // Binary bodies over 10 MiB (10,485,760 bytes) are attached as the open
                    // stream, with the length cast to int, and are not read here. For example,
                    // 20,000,000 bytes of octet-stream become a stream payload, while the same
                    // size as text/json is read into memory.
                    resp.setStreamPayload(in, (int) (httpResp.getEntity().getContentLength()));
                } else {
                    byte[] content = ACUtils.inToBytes(in);
                    if (content != null && content.length != 0) {
                        LogUtil.d(TAG, "payload:" + new String(content));
                        LogUtil.d(TAG, "setPayload");

                        // The raw bytes are kept as the payload in every case; object-format
                        // bodies are also unmarshalled into resp.
                        resp.setPayload(content, payloadFormat);
                        if (payloadFormat.equals("application/x-zc-object")) {
                            LogUtil.d(TAG, "start-unmarshal");
                            ACObjectMarshaller.unmarshal(resp, content);
                        }
                        //检查是否服务异常
                        if (resp.isErr()) {
                            // An error reply without text gets a default "error" value, so callers
                            // that build an ACException from getString("error") get a message.
                            String msg = resp.get("error");
                            if (msg == null || msg.length() == 0) {
                                resp.put("error", "internal error:no errorMsg");
                            }
                        }
                    } else if (httpResp.getEntity().getContentLength() > 0)
                        // a reply of unknown length (chunked) may be empty, as one of length 0
                        throw new Exception("invalid payload");
                }
            } else
                throw new Exception("invalid payload");
        }
        // Never null; failures leave this method only as exceptions.
        return resp;
    }
}
