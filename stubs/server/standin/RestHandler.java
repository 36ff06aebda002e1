/*
 * Part of the stand-in of the app's backend server (see RemoteServer); not part of the app.
 */
package standin;

import com.corundumstudio.socketio.SocketIOChannelInitializer;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The REST side of the stand-in, in the same Netty pipeline as Socket.IO: every request whose
 * path is not under /socket.io/ reaches it before netty-socketio's wrong-URL handler.
 */
@ChannelHandler.Sharable
class RestHandler extends ChannelInboundHandlerAdapter {

    private static final String TUS = "resumable-video-upload/web";

    /** Adds the REST handler, and an answer to "Expect: 100-continue" (sent by the tus client). */
    static class Initializer extends SocketIOChannelInitializer {
        private final RestHandler rest;

        Initializer(RestHandler rest) {
            this.rest = rest;
        }

        @Override
        protected void addSocketioHandlers(ChannelPipeline pipeline) {
            super.addSocketioHandlers(pipeline);
            pipeline.addAfter(HTTP_REQUEST_DECODER, "continue", new Continue());
            pipeline.addBefore(WRONG_URL_HANDLER, "rest", rest);
        }
    }

    @ChannelHandler.Sharable
    static class Continue extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof HttpRequest && HttpUtil.is100ContinueExpected((HttpRequest) msg)) {
                ((HttpRequest) msg).headers().remove(HttpHeaderNames.EXPECT);
                ctx.writeAndFlush(Unpooled.copiedBuffer("HTTP/1.1 100 Continue\r\n\r\n", StandardCharsets.US_ASCII));
            }
            ctx.fireChannelRead(msg);
        }
    }

    private final RemoteServer server;

    RestHandler(RemoteServer server) {
        this.server = server;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof FullHttpRequest)) {
            ctx.fireChannelRead(msg);
            return;
        }
        FullHttpRequest req = (FullHttpRequest) msg;
        String path = new QueryStringDecoder(req.uri()).path().substring(1);
        if (path.startsWith("socket.io/")) {
            ctx.fireChannelRead(msg);
            return;
        }
        try {
            FullHttpResponse res = answer(req, path);
            if (res == null) {
                ctx.fireChannelRead(req.retain());
                return;
            }
            boolean keepAlive = HttpUtil.isKeepAlive(req);
            HttpUtil.setContentLength(res, res.content().readableBytes());
            HttpUtil.setKeepAlive(res, keepAlive);
            if (keepAlive) {
                ctx.writeAndFlush(res);
            } else {
                ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
            }
        } finally {
            req.release();
        }
    }

    private FullHttpResponse answer(FullHttpRequest req, String path) throws IOException, JSONException {
        String method = req.method().name();
        String override = req.headers().get("X-HTTP-Method-Override");
        if (override != null) {
            method = override;
        }
        if (path.equals(TUS) || path.startsWith(TUS + "/")) {
            server.received(method, path, new LinkedHashMap<>());
            return tus(req, method, path.substring(TUS.length()).replaceFirst("^/", ""));
        }
        String[] parts = path.split("/");
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, FileUpload> files = new LinkedHashMap<>();
        HttpPostRequestDecoder decoder = null;
        try {
            if (method.equals("POST")) {
                decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), req, StandardCharsets.UTF_8);
                for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
                    if (data instanceof Attribute) {
                        fields.put(data.getName(), ((Attribute) data).getValue());
                    } else if (data instanceof FileUpload) {
                        files.put(data.getName(), (FileUpload) data);
                    }
                }
            }
            server.received(method, path, fields);
            switch (parts[0]) {
                case "version-control":
                    return json(server.versionControl(fields));
                case "session-otp-login":
                    return json(server.login(fields));
                case "check-session":
                    return json(server.checkSession(fields));
                case "session-logout":
                    return json(server.logout(fields));
                case "multiple-session-data":
                    return json(server.multipleSessionData(fields));
                case "send-gdpr-email":
                    return json(server.gdprEmail(fields));
                case "device-log-delete-request":
                    return json(server.deleteDeviceLog(fields));
                case "upload-recorded-videos":
                case "upload-preview-videos":
                    boolean preview = parts[0].equals("upload-preview-videos");
                    FileUpload file = files.get("file");
                    if (parts.length != (preview ? 3 : 4) || file == null) {
                        return json(HttpResponseStatus.BAD_REQUEST, new JSONObject().put("status", 0)
                                .put("message", "Expected a multipart field file at " + parts[0] + (preview ? "/{session}/{videoid}" : "/{session}/{videoid}/{identity}")));
                    }
                    return json(server.storeUpload(preview ? "preview" : "recorded", parts[1], parts[2],
                            preview ? null : parts[3], file.getFilename(), file.get()));
                default:
                    return null;
            }
        } catch (HttpPostRequestDecoder.ErrorDataDecoderException e) {
            return json(HttpResponseStatus.BAD_REQUEST, new JSONObject().put("status", 0).put("message", e.getMessage()));
        } finally {
            if (decoder != null) {
                decoder.destroy();
            }
        }
    }

    /** The tus protocol: POST creates, HEAD tells the offset, PATCH appends. */
    private FullHttpResponse tus(FullHttpRequest req, String method, String id) {
        FullHttpResponse res;
        if (method.equals("POST") && id.isEmpty()) {
            String length = req.headers().get("Upload-Length");
            if (length == null) {
                res = empty(HttpResponseStatus.BAD_REQUEST);
            } else {
                String created = server.tusCreate(Long.parseLong(length), metadata(req.headers().get("Upload-Metadata")));
                res = empty(HttpResponseStatus.CREATED);
                res.headers().set(HttpHeaderNames.LOCATION, server.baseUrl() + TUS + "/" + created);
            }
        } else if (method.equals("HEAD")) {
            long[] offset = server.tusOffset(id);
            if (offset == null) {
                res = empty(HttpResponseStatus.NOT_FOUND);
            } else {
                res = empty(HttpResponseStatus.OK);
                res.headers().set("Upload-Offset", offset[0]);
                res.headers().set("Upload-Length", offset[1]);
                res.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-store");
            }
        } else if (method.equals("PATCH")) {
            // The request's Content-Type is not checked here, unlike the tus 1.0.0 protocol, under
            // which every PATCH must send application/offset+octet-stream and a server should
            // answer any other type with 415 Unsupported Media Type.
            String offset = req.headers().get("Upload-Offset");
            Long now = offset == null ? Long.valueOf(-1)
                    : server.tusAppend(id, Long.parseLong(offset), ByteBufUtil.getBytes(req.content()));
            if (now == null) {
                res = empty(HttpResponseStatus.NOT_FOUND);
            } else if (now < 0) {
                res = empty(HttpResponseStatus.CONFLICT);
            } else {
                res = empty(HttpResponseStatus.NO_CONTENT);
                res.headers().set("Upload-Offset", now);
            }
        } else {
            res = empty(HttpResponseStatus.METHOD_NOT_ALLOWED);
        }
        res.headers().set("Tus-Resumable", "1.0.0");
        return res;
    }

    /** "key base64,key base64" to its decoded pairs. */
    private static Map<String, String> metadata(String header) {
        Map<String, String> m = new LinkedHashMap<>();
        if (header == null) {
            return m;
        }
        for (String pair : header.split(",")) {
            String[] kv = pair.trim().split(" ", 2);
            if (!kv[0].isEmpty()) {
                m.put(kv[0], kv.length > 1 ? new String(Base64.getDecoder().decode(kv[1].trim()), StandardCharsets.UTF_8) : "");
            }
        }
        return m;
    }

    private static FullHttpResponse empty(HttpResponseStatus status) {
        return new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.EMPTY_BUFFER);
    }

    private static FullHttpResponse json(JSONObject body) {
        return json(HttpResponseStatus.OK, body);
    }

    private static FullHttpResponse json(HttpResponseStatus status, JSONObject body) {
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(body.toString(), StandardCharsets.UTF_8));
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON + "; charset=UTF-8");
        return res;
    }
}
